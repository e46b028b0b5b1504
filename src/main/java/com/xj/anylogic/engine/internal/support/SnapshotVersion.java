package com.xj.anylogic.engine.internal.support;

/**
 * Version of the snapshot file format, written after the header by both the engine snapshots and
 * the saved experiments (major and minor number).
 */
public final class SnapshotVersion implements java.io.Serializable {
    private static final long serialVersionUID = 2786419351265378841L;
    /**
     * The version this program writes.
     */
    public static final SnapshotVersion CURRENT = new SnapshotVersion(1, 0);
    /**
     * First version whose engine record starts with the root object (see Engine.writeObject).
     */
    public static final SnapshotVersion MARKER = new SnapshotVersion(1, 0);

    private final int major;
    private final int minor;

    public SnapshotVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int major() {
        return major;
    }

    public int minor() {
        return minor;
    }

    /**
     * Whether a file of the given version can be read: same major, minor not above this one.
     */
    public boolean isCompatible(SnapshotVersion other) {
        // Example: a 1.2 reader accepts 1.0 and 1.2 files and rejects 1.3 and 2.0 files.
        return other.major == major && other.minor <= minor;
    }

    /**
     * Whether the given version is newer than this one.
     */
    public boolean isNewer(SnapshotVersion other) {
        // The major number decides first, so 2.0 is newer than 1.9.
        return other.major > major || (other.major == major && other.minor > minor);
    }

    /**
     * Whether this version has the feature introduced in the given version.
     */
    public boolean supports(SnapshotVersion feature) {
        // Equal versions count as supporting each other: 1.0 supports MARKER (1.0), while 0.9 does
        // not.
        return major > feature.major || (major == feature.major && minor >= feature.minor);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SnapshotVersion && ((SnapshotVersion) obj).major == major
                && ((SnapshotVersion) obj).minor == minor;
    }

    @Override
    public int hashCode() {
        // Equal versions give equal hashes because equals compares both numbers; 1.0 gives 31.
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
