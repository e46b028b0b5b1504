/*
 * File chooser filter that accepts directories and any file whose extension, compared without
 * case, is in a set parsed from comma-separated text; the displayed description is built from the
 * label and that list. withExtension appends the filter's single extension to the name of a file
 * that does not yet exist.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * 按扩展名过滤文件的过滤器。
 */
public final class ExtensionFileFilter extends FileFilter {
    private final String description;
    private final Set<String> extensions;
    /**
     * 构造文件过滤器，设置过滤行为。
     * <P>
     * 各扩展名之间须以U+002C分隔符分隔。
     * 
     * @param label       面向最终用户的描述
     * @param extensions  接受的扩展名
     */
    public ExtensionFileFilter(String label,String extensions){
        // Example: label Images with text " PNG , jpg" gives the set {png, jpg} and the
        // description "Images (*.png, *.jpg)"; a duplicate such as "png,PNG" is stored once but
        // listed twice.
        String[] extensionArray = extensions.trim().split("\\s*\\,\\s*");
        this.extensions = new HashSet<String>(extensionArray.length);
        final StringBuilder desc = new StringBuilder(label);
        if(extensionArray.length > 0){
            desc.append(" (");
            for(int i = 0;i < extensionArray.length;i++){
                String ext = extensionArray[i].toLowerCase(Locale.ENGLISH);
                this.extensions.add(ext);
                desc.append("*.").append(ext);
                if(i + 1 < extensionArray.length) desc.append(", ");
            }
            desc.append(')');
        }
        description = desc.toString();
    }
    @Override
    public final boolean accept(File file){
        if(file.isDirectory()) return true;
        String fileName = file.getName();
        // Only the text after the last dot is tested, so archive.tar.gz is checked as gz.
        final int dotIndex = fileName.lastIndexOf('.');
        if(dotIndex >= 0){
            return extensions.contains(fileName.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH));
        }else{
            return extensions.contains("");
        }
    }
    @Override
    public final String getDescription(){
        return description;
    }
    /**
     * 若过滤器只有1个非空扩展名、文件不存在且文件名不以该扩展名结尾，则为文件名添加该扩展名。
     * 
     * @param file 待处理文件
     * @return 文件对象
     */
    public final File withExtension(File file){
        if(extensions.size() == 1 && file.exists() == false){
            final String ext = extensions.iterator().next();
            if(ext.length() > 0){
                String fileName = file.getName();
                // Example with csv: "out" gives index -1 and becomes out.csv, while "data.CSV"
                // ends in .CSV, matches when case is ignored, and is returned unchanged.
                final int dotIndex = fileName.length() - (ext.length() + 1);
                if(dotIndex < 0 || fileName.substring(dotIndex).equalsIgnoreCase(new StringBuilder().append('.').append(ext).toString()) == false){
                    return new File(file.getPath() + '.' + ext);
                }
            }
        }
        return file;
    }
}
