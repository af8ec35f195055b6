/* Stand-in for the Siemens phone's file API, with only the members Main calls.
   It works on the folders that MicroEmulator's file:/// connections use:
   drive "0:" is the folder "0:" under FileSystemFileConnection.getRoot(null). */
package com.siemens.mp.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.microemu.cldc.file.FileSystemFileConnection;

public class File {
    private final ArrayList<OutputStream> handles=new ArrayList<OutputStream>();

    private static java.io.File real(String path) {
        return new java.io.File(FileSystemFileConnection.getRoot(null), path.replace('\\','/'));
    }
    public String[] list(String path) throws IOException {
        return real(path).list();
    }
    public boolean isDirectory(String path) throws IOException {
        return real(path).isDirectory();
    }
    // makes the folders that the path needs and writes a fresh file
    public int open(String path) throws IOException {
        java.io.File f=real(path);
        f.getParentFile().mkdirs();
        handles.add(new FileOutputStream(f));
        return handles.size()-1;
    }
    public void write(int handle, byte[] buf, int offset, int len) throws IOException {
        handles.get(handle).write(buf, offset, len);
    }
    public void close(int handle) throws IOException {
        handles.set(handle, null).close();
    }
    public int spaceAvailable() throws IOException {
        return (int)Math.min(FileSystemFileConnection.getRoot(null).getUsableSpace(), Integer.MAX_VALUE);
    }
}
