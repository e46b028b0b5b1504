/*
 * Base for connections identified by a name: subclasses supply getDetails, and both toString and
 * the destroyed-state error show "name : details". destroy calls onDestroy at most once per
 * successful run, and subclasses call checkNotDestroyed to refuse work once destroyed.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * 具名数据源的抽象基类。
 */
abstract class NamedConnection extends AbstractConnection {
    private static final long serialVersionUID = -8305985076036232734L;
    private final String name;
    private boolean destroyed = false;
    /**
     * 构造类实例，设置数据源名称。
     * 
     * @param name 数据源名
     */
    protected NamedConnection(String name){
        this.name = name;
    }
    /**
     * 获得数据源名称。
     * 
     * @return 数据源名称
     */
    public final String getName(){
        return name;
    }
    /**
     * 获得由名称和详细信息组成的描述。
     * 
     * @return 描述字符串
     */
    private String describe(){
        // String.valueOf keeps a null name printable as "null"; for example, name db with details
        // x gives "db : x".
        return new StringBuilder(String.valueOf(name)).append(" : ").append(getDetails()).toString();
    }
    /**
     * 获得数据源的详细描述。
     * 
     * @return 描述字符串
     */
    protected abstract String getDetails();
    /**
     * 销毁数据源，释放数据源占用的资源。重复调用不产生作用。
     */
    public final void destroy(){
        if(destroyed == false){
            // The flag is set only after onDestroy returns, so if onDestroy throws, the connection
            // is not marked destroyed and destroy can be called again.
            onDestroy();
            destroyed = true;
        }
    }
    /**
     * 执行销毁操作。
     */
    protected void onDestroy(){
    }
    /**
     * 检查数据源是否已销毁。
     * 
     * @exception RuntimeException 数据源已销毁
     */
    protected final void checkNotDestroyed(){
        if(destroyed == true){
            throw new RuntimeException(String.format(Messages.DESTROYED_FORMAT, describe()));
        }
    }
    /**
     * 获得数据源的描述字符串。
     * 
     * @return 表示数据源的描述字符串
     */
    @Override
    public String toString(){
        return describe();
    }
}
