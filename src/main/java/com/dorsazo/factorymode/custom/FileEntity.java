/*
 * An immutable holder read by UsbListAdapter: the name is shown, with "/" added for TYPE_DIR, and
 * the path is shown below it. All three fields are set once in the constructor.
 */
package com.dorsazo.factorymode.custom;

/**
 * A directory, video or picture found on the USB volume; type is one of FileUtils.TYPE_*. The last
 * two constructor arguments are always "" in the callers and nothing reads them, so they are not
 * kept.
 */
public class FileEntity {
    private String name;
    private String path;
    private int type;

    public FileEntity(String name, String path, int type, String unused1, String unused2) {
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
