/*
 * Browses the phone's drives for ZIP and RAR archives and extracts a chosen one into a folder
 * named after the archive, placed beside it. getlist builds the list screen, domenu navigates or
 * asks for confirmation, and commandAction runs extraction on a worker thread. For ZIP, loadzipdir
 * loads the central directory into zipdir and zipidx, then unzip walks the entries and unpack
 * inflates or copies each into the file named by handle. For RAR, unrar walks the block headers
 * and lets the Rar object pull input through UnpRead and push output through UnpWrite, which share
 * the stream is and handle. The stop and process flags are shared by the UI thread and the worker.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import jazzlib.DataFormatException;
import jazzlib.Inflater;

/**
 * Listens for commands on both the list and the confirmation form, telling them apart by comparing
 * the Displayable with the current list and form fields.
 */
public class Main extends MIDlet
                          implements CommandListener {
    /**
     * Set by Cancel or by a failed write in UnpWrite; the unzip, unpack and unrar loops check it
     * and end early.
     */
    boolean stop=false;
    /**
     * True while the worker thread runs, so a second OK cannot start another extraction and Cancel
     * stops the work instead of going back.
     */
    boolean process=false;
    Display display;
    Command comOK, comback, comcancel;
    Form form;
    Rar rar=null;
    InputStream is;
    /**
     * path is either empty, meaning the drive list, or ends with '/'; filelist[0] is always "..".
     */
    String path, filelist[], li[], archname=null;
    List list;
    /**
     * Output file currently being written, shared by unpack, UnpWrite and the stored-copy loop in
     * unrar.
     */
    int handle;
    File file=new File();
    int menupos=0;
    Image imageZip, imageRar, imageFolder, images[];
    Inflater inflater=null;
    static final int zipbufsize=24576, outbufsize=32768;
    private Form help;

    public Main() {
        comOK = new Command("OK", Command.OK, 1);
        comback = new Command("Back", Command.BACK, 1);
        comcancel = new Command("Cancel", Command.CANCEL, 1);
        form=new Form("MobileRar 0.1");
        form.append("Распаковщик RAR и ZIP архивов.\n"+
                    "Сайт http://\n"+
                    "unpacker.example\n"+
                    "mail: user@mail.example");
        display=Display.getDisplay(this);
        display.setCurrent(form);
        rar=new Rar(this);
        // Raw deflate mode (nowrap), because ZIP entry data carries no zlib header.
        inflater = new Inflater( true );
        zipbuf=new byte[zipbufsize];
        // Holds the 30-byte local file header that unpack reads before each ZIP entry's data.
        sign=new byte[30];
        try {
            imageFolder=Image.createImage("/Folder.png");
            imageRar=Image.createImage("/MobileRar.png");
            imageZip=Image.createImage("/Zip.png");
        }
        catch (IOException e) { }
        getlist("0:/");
    }
    protected void destroyApp(boolean arg0) { }
    protected void pauseApp() { }
    protected void startApp() { }

    public void commandAction(final Command c, final  Displayable d) {
        if ( c == comOK ) {
            if ( d == list )
                domenu(list.getSelectedIndex());
            else if ( d == form && archname != null && !process) {
                process=true;
                stop=false;
                form.append("\n Идет распаковка\n\n"+
                            "    Подождите...");
                display.setCurrent(form);
                // unpack in its own thread, so that the form shows and Cancel comes through
                new Thread() { public void run() {
                if (archname.toUpperCase().endsWith(".RAR"))
                    unrar(archname);
                else unzip(archname);
                // Re-lists the current folder so the newly created output folder appears.
                getlist(path);
                stop=false;
                process=false;
                } }.start();
            }
        } else
        if ((c == comback) || (c == comcancel)) {
            if ( d == list )
                domenu(0);
            else if ( d == form && archname != null) {
                // Both flags are set so that whichever decoder is running, RAR or ZIP, ends.
                if (process) { rar.Suspended=true; stop=true; }
                else display.setCurrent(list);
            }
        }
    }

    void getlist(final String p) {
        int i, j, c;
        path=p;
        try {
            // An empty path shows fixed drive roots instead of reading the file system.
            if (path.length()==0) {
	            filelist=new String[4];
	            images=new Image[4];
	            filelist[0]="..";
                filelist[1]="0:";
                filelist[2]="3:";
                filelist[3]="4:";
                images[0]=null;
                images[1]=images[2]=images[3]=imageFolder;
            }
            else {
                li=file.list(path);
                c=(li == null) ? 0 : li.length;
                j=0;
                // The first pass only counts matches to size the arrays, and the second fills them
                // in the same order; extensions match regardless of case.
                for (i=0;i<c;i++) {
                    if (file.isDirectory(path+li[i]) ||
                        li[i].toUpperCase().endsWith(".ZIP") || li[i].toUpperCase().endsWith(".RAR")) j++;
                }
    	        filelist=new String[j+1];
	            images=new Image[j+1];
	            filelist[0]="..";
	            images[0]=null;
	            j=1;
                for (i=0;i<c;i++) {
                    if (file.isDirectory(path+li[i])) {
                        images[j]=imageFolder;
                        filelist[j++]=li[i];
                    }
                    else if (li[i].toUpperCase().endsWith(".ZIP")) {
                        images[j]=imageZip;
                        filelist[j++]=li[i];
                    }
                    else if (li[i].toUpperCase().endsWith(".RAR")) {
                        images[j]=imageRar;
                        filelist[j++]=li[i];
                    }
                }
            }
            setlist();
        }
        catch (IOException e) { }
    }

    void setlist() {
	    // With setSelectCommand(comOK), picking an item arrives in commandAction as comOK.
	    list=new List("Выберите *.RAR, ZIP", List.IMPLICIT, filelist, images);
	    list.addCommand(comback);
	    list.setSelectCommand(comOK);
	    list.setCommandListener(this);
	    display.setCurrent(list);
    }

    void domenu(int i) {
        if (i<0) return;
        if (i==0) {
            // ".." on a drive root such as "0:/" (length 3) goes to the drive list, and on the
            // drive list it exits.
            if (path.length()<4) {
                if (path.length()>0) getlist("");
                else { destroyApp(false); notifyDestroyed(); }
            }
            else {
                // The search starts before the trailing slash: for "0:/a/b/", lastIndexOf('/',5)
                // is 4, giving "0:/a/".
                i=path.lastIndexOf('/',path.length()-2);
                getlist(path.substring(0,i+1));
            }
        }
        else {
            try {
                // On the drive list every item is a drive, so "0:" becomes "0:/".
                if ((path.length()==0) || file.isDirectory(path+filelist[i]))
                    getlist(path+filelist[i]+"/");
                else {
                	// Any non-directory item is an archive, since getlist keeps only folders and
                	// .ZIP/.RAR names.
                	archname=path+filelist[i];
            		form=new Form("");
                    form.append("Распаковать архив:\n");
                    form.append(archname);
                    form.append("?");
                    form.addCommand(comOK);
                    form.addCommand(comcancel);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                }
            } catch (IOException e) {}
        }
    }

/* ZIP File */

    int numinzip=0;
    String zipname="";
    byte[] zipdir, zipbuf, outbuf, sign;
    int[] zipidx;
    
    /**
     * Signatures and fixed sizes of the ZIP end-of-central-directory record and the central
     * directory file header.
     */
    static final int pk0506size=22, pk0506=0x06054b50;
    static final int pk0102=0x2014b50, pk0102size=46;
    StreamConnection con;
    
    /**
     * Reads a little-endian 32-bit value: bytes 50 4B 05 06 give 0x06054b50.
     */
    public int getlong(byte[] a, int p) {
        return (a[p]&0xFF) |
               ((a[p+1]&0xFF)<<8) |
               ((a[p+2]&0xFF)<<16) |
               ((a[p+3]&0xFF)<<24);
    }
    /**
     * Writes the low three bytes little-endian, the inverse of getint3b.
     */
    void int2bytes(int i, byte[] a, int p) {
        a[p]=(byte)i;
        a[p+1]=(byte)(i>>8);
        a[p+2]=(byte)(i>>16);
    }
    int getint3b(byte[] a, int p) {
        return (a[p]&0xFF) |
               ((a[p+1]&0xFF)<<8) |
               ((a[p+2]&0xFF)<<16);
    }
    /**
     * Values above 0x7FFF come back negative because of the short cast.
     */
    short getshort(byte[] a, int p) {
        return (short)((a[p]&0xFF) | ((a[p+1]&0xFF)<<8));
    }
    /**
     * Returns the open connection with zipdir and zipidx filled, or null if the file cannot be
     * opened, is too short, or has a bad signature.
     */
    StreamConnection loadzipdir(String name) {
        int k, j, pos;
        StreamConnection con;
        InputStream is;
        byte[] a;
        try {
        	con=(StreamConnection)Connector.open("file:///"+name);
            is=con.openInputStream();
        } catch (IOException e) { return null; }
        a=new byte[pk0506size];
        try {
            // Takes available() as the file length and expects the end record in the last 22
            // bytes, so an archive with a trailing comment is rejected.
            if ((pos=is.available()-pk0506size)<0) { is.close(); con.close(); return null; }
            is.skip(pos);
            is.read(a, 0, pk0506size);
            if (getlong(a, 0)!=pk0506) { is.close(); con.close(); return null; }
            // In the end record, offset 16 is the directory start, 12 its size and 8 the entry
            // count.
            pos=getlong(a, 16);
            // reopen the stream to seek to the central directory
            is.close();
            is=con.openInputStream();
            is.skip(pos);
            zipdir=new byte[getlong(a, 12)];
            // zipidx[0] will hold the entry count, and entries start at index 1.
            zipidx=new int[getshort(a, 8)+1];
            is.read(zipdir, 0, zipdir.length);
            pos=0;
            k=1;
            // поехали по дереву
            for (j=1;j<zipidx.length;j++) {
                if (getlong(zipdir, pos)!=pk0102) { is.close(); con.close(); return null; }
                zipidx[k++]=pos;
                // An entry spans 46 bytes plus name (28), extra (30) and comment (32) lengths; a
                // 5-byte name with no extra or comment puts the next entry 51 bytes on.
                pos+=pk0102size+getshort(zipdir, pos+28)+getshort(zipdir, pos+30)+getshort(zipdir, pos+32);
            }
            zipidx[0]=k-1;
            is.close();
            return con;
        } catch (IOException e) { try { is.close(); con.close(); } catch (IOException x) {} return null; }
    }

    void unzip(String name) {
        int pos;
        int p, fnl;
        if ((con=loadzipdir(name))==null) return;
        p=0;
        // "0:/a.zip" extracts into "0:/a/".
        String zippath=name.substring(0,name.length()-4)+"/";
        outbuf=new byte[outbufsize];
        try {
            for (p=1;p<=zipidx[0] && !stop;p++) {
                pos=zipidx[p];
                // это подсчет места для разархивирования
                if (file.spaceAvailable()<getlong(zipdir, pos+24)+10000) break;
                fnl=getshort(zipdir, pos+28);
                String filename=tostring(zipdir,pos+pk0102size,fnl);
                // Absolute, drive-qualified or ".."-containing names are skipped.
                if (!insidefolder(filename)) continue;
                String fn=zippath+filename;
                if (!fn.endsWith("/")) { // если не только папка то создаем файл
                    handle=file.open(fn);
                    unpack(con, zipdir, pos, outbuf, 0);
                    file.close(handle);
                }
            }
            con.close();
        }catch (IOException e) { try { con.close(); } catch (IOException x) {} }
        outbuf=null;
    }

    /**
     * Writes one entry to handle and returns the bytes written, or 0 for an empty entry, on stop,
     * or on a stream or data error.
     */
    int unpack(StreamConnection con, byte[] array, int c, byte[] dest, int offset) {
        int  done, pos, csize, outsize, k;
        boolean stored;
        InputStream is;
        pos=getlong(array,c+42);     // это смещение расположения данных
        csize=getlong(array,c+20);
        outsize=getlong(array,c+24); // это реальный размер
        if (outsize==0) return 0; // это для папок нулевой длины
        stored=getshort(array,c+10)==0; // метод 0: без сжатия
        inflater.reset();
        try {
            is=con.openInputStream();
            // Skips the 30-byte local header plus its own name and extra lengths at 26 and 28,
            // which can differ from the central directory's.
            for (done=k=0,is.skip(pos),is.read(sign,0,30),is.skip(getshort(sign, 26)+getshort(sign, 28));;) {
                if (stored) { // это несжатый файл
                    k=is.read(dest, offset, Math.min(dest.length-offset, outsize-done));
                    if (k>0) file.write(handle, dest, offset, k);
                    done+=k;
                    if (k<=0 || done>=outsize) break;
                }
                else {
                    // Reads at most zipbufsize per round; with csize 30000 the rounds read 24576,
                    // then 5424, after which csize goes negative.
                    is.read(zipbuf, 0, (csize < zipbufsize)? csize : zipbufsize);
                    inflater.setInput(zipbuf, 0, (csize < zipbufsize)? csize : zipbufsize);
                    csize-=zipbufsize;
                    try {
                        for (;;) {
                            // Keeps draining the inflater while it fills the whole output buffer;
                            // a partial fill means it needs more input.
                            k = inflater.inflate(dest, offset, dest.length-offset);
                            file.write(handle, dest, offset, k);
                            done+=k;
                            if (stop) { is.close(); return 0; }
                            if (k == dest.length-offset) continue;
                            else break;
                        }
                    } catch (DataFormatException e) { is.close(); return 0; }
                    if (done>=outsize) break;
                    // A round that produced nothing ends the entry to avoid looping forever.
                    if (k==0) break;
                }
            }
            is.close();
            return done;
        } catch (IOException e) { return 0; }
    }
    
    /**
     * Checks every '/' or '\' separated segment: "a/b/" passes, "a/../b" fails; start<=length lets
     * the last, possibly empty, segment be checked too.
     */
    private static boolean insidefolder(String n) {
        if (n.length()==0 || n.charAt(0)=='/' || n.charAt(0)=='\\' || n.indexOf(':')>=0) return false;
        String s=n.replace('\\','/');
        int start=0;
        while (start<=s.length()) {
            int end=s.indexOf('/',start);
            if (end<0) end=s.length();
            if (s.substring(start,end).equals("..")) return false;
            start=end+1;
        }
        return true;
    }

    /**
     * Bytes below 0x80 pass unchanged and higher ones are shifted by range and then by 0x400: 0x80
     * gives 0x410, 0xe0 gives 0x440, 0xf0 gives 0x401, and any other high byte gives 0x10020,
     * which the char cast truncates to 0x20, a space.
     */
    static String tostring(byte[] a, int offset, int len) {
        int c;
        char[] b=new char[len];
        for (int i=0;i<len;i++) {
            c=a[offset+i]&0xFF;
            if (c>=0x80) {
                if (c<0xb0) c-=0x70;
                else
                if (c>=0xe0 && c<0xf0) c-=0xa0;
                else if (c==0xf0) c=1;
                else if (c==0xf1) c='Q';
                else c=0xfc20;
                c+=0x400;
            }
            b[i]=(char)c;
        }
        return new String(b);
    }

/* End ZIP File */

/* RAR File */

    int UnpRead(int offset, int size)
    {
        // 0 at the end of the archive, so that the decoder ends its last entry
        try { return(Math.max(is.read(rar.InBuf, offset, size), 0)); } catch (IOException e) { return(-1); }
    }

    /**
     * A failed write sets both flags, so the decoder and the archive loop in unrar stop.
     */
    void UnpWrite(int offset, int size)
    {
        try { file.write(handle, rar.Window, offset, size); } catch (IOException e) { rar.Suspended=true; stop=true; }
    }

    /**
     * Returns 1 when the header walk ends and 0 if the signature check fails or an I/O error
     * occurs; output goes to a folder named like the archive without its extension.
     */
    int unrar(String name) {
        byte[] array;
        int p, headersize, size, unpsize, namesize, type, n, packsize,
            UnpVer, Method, Flags;
        array=new byte[256];
        try {
            con=(StreamConnection)Connector.open("file:///"+name);
            is=con.openInputStream();
            String zippath=name.substring(0,name.length()-4)+"/";
            // available() serves as the archive length that bounds the header walk.
            size=is.available();
            if (is.read(array, 0, 7)<7 || array[0]!=0x52 || array[1]!=0x61 || array[2]!=0x72)
                { con.close(); is.close(); return 0; }
            rar.UnpackInit();
            // Expects a 7-byte marker followed by a 13-byte archive header before the first file
            // header.
            p=20; // пропустим начало
            while (!stop && p<size-10) {
                // reopen the stream to seek to the header
                is.close();
                is=con.openInputStream();
                is.skip(p);
                if (is.read(array, 0, 32)<32) break;
                // Reads the block type, flags, header size, packed size, unpacked size, unpack
                // version, method and name length from their fixed header offsets.
                type=array[2]&0xff;
                Flags=((array[3]&0xff) + ((array[4]&0xff)<<8));
                headersize=((array[5]&0xff) + ((array[6]&0xff)<<8));
                // это размер запакованных данных
                packsize=((array[7]&0xff) + ((array[8]&0xff)<<8) + ((array[9]&0xff)<<16) + ((array[10]&0xff)<<24));
                // это общий полный реальный размер
                unpsize=((array[11]&0xff) + ((array[12]&0xff)<<8) + ((array[13]&0xff)<<16) + ((array[14]&0xff)<<24));
                UnpVer=array[24]&0xff; Method=array[25]&0xff;
                namesize=((array[26]&0xff) + ((array[27]&0xff)<<8));
                // The name needs room for its terminator at array[namesize].
                if (namesize>=array.length) break;
                // skip directory entries (directory flags in the header)
                if ((Flags&0xe0)==0xe0) { p+=headersize+packsize; continue; }
                // это имя файла
                is.read(array, 0, namesize);
                array[namesize]=0; // EOS
                String entry=tostring(array,0,namesize);
                if (!insidefolder(entry)) { p+=headersize+packsize; continue; }
                // Stops the whole archive when free space falls below the unpacked size plus
                // 10000.
                if (file.spaceAvailable()<unpsize+10000) break;
                handle=file.open(zippath+entry);
                // Skips the rest of the header after the 32 fixed bytes and the name, so is points
                // at the packed data that UnpRead consumes.
                is.skip(headersize-32-namesize);
                rar.DestUnpSize=unpsize;
                // Advanced before unpacking, since the next iteration reopens the stream and seeks
                // from the start anyway.
                p+=headersize+packsize;
                // Bit 0x10 of the flags is passed on as a boolean to DoUnpack.
                if (Method!=0x30 && unpsize>0) // распакуем, если метод не 0x30 (без сжатия)
                    rar.DoUnpack(UnpVer, (Flags&0x10)!=0);
                else // быстрое копирование, если несжатый файл
                    while (unpsize>0) {
                        // Copies in zipbuf-sized pieces: 30000 bytes go as 24576, then 5424.
                        n=(unpsize<zipbuf.length)?unpsize:zipbuf.length;
                        is.read(zipbuf, 0, n);
                        file.write(handle, zipbuf, 0, n);
                        unpsize-=n;
                    }
                file.close(handle);
            }
            is.close();
            con.close();
            return 1;
        }catch (IOException e) { try { is.close(); con.close(); } catch (Exception x) {} }
        return 0;
    }

/* End RAR File */
}
