/*
 * Runs the Main MIDlet headless in MicroEmulator and drives it through commandAction with its own
 * commands, list and form, then checks the files written on disk. A temporary home folder, the
 * drive folder inside it and the single Main instance are set up once and shared by every test,
 * and each test adds its own files under the drive. The helpers pick list entries by name and poll
 * until the emulator's event thread shows a screen. They also poll until main.process clears,
 * which ends the unpacking thread, before anything on disk is checked.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Main started in MicroEmulator, used through its commands as the emulator does. */
public class MainTest {
    static File drive;
    static Main main;

    @BeforeClass
    public static void start() throws Exception {
        File home=Files.createTempDirectory("home").toFile();
        // Setting user.home before the emulator starts puts its file system under this temporary
        // folder, so drive is the folder that Main shows as 0:/.
        System.setProperty("user.home", home.getPath());
        drive=new File(home, ".microemulator/filesystem/0:");
        new File(drive, "dir/sub").mkdirs();
        new File(drive, "note.txt").createNewFile();
        // a.zip and b.rar are empty files with archive names, so they are listed but hold no
        // archive data.
        new File(drive, "a.zip").createNewFile();
        new File(drive, "dir/b.rar").createNewFile();
        // The --impl option loads MicroEmulator's file connection support, which Main's file
        // access goes through.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        main=(Main)MIDletBridge.getCurrentMIDlet();
    }

    static void choose(String name) {
        // indexOf gives -1 for a name that is not listed, and the assertion message then prints
        // the whole list.
        int i=Arrays.asList(main.filelist).indexOf(name);
        assertTrue(name+" in "+shown(), i>=0);
        main.list.setSelectedIndex(i, true);
        main.commandAction(main.comOK, main.list);
    }

    // the emulator shows a screen from its own event thread
    static void showing(Object screen) throws InterruptedException {
        // Polls at most 50 times at 100 ms, so it waits about 5 seconds before the final assertion
        // fails.
        for (int i=0;i<50 && main.display.getCurrent()!=screen;i++) Thread.sleep(100);
        assertSame(screen, main.display.getCurrent());
    }

    // chooses the archive in its folder and OK on the unpack form
    static void unpack(String folder, String name) throws InterruptedException {
        main.getlist(folder);
        choose(name);
        main.commandAction(main.comOK, main.form);
        unpacked();
    }

    // unpacking runs in its own thread; the list comes back at its end
    static void unpacked() throws InterruptedException {
        // Waits up to 100 × 100 ms, about 10 seconds, for the unpacking thread to clear
        // main.process.
        for (int i=0;i<100 && main.process;i++) Thread.sleep(100);
        showing(main.list);
    }

    static void putEntry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    static List<String> shown() {
        return Arrays.asList(main.filelist);
    }

    @Test
    public void browsesFoldersAndArchives() throws Exception {
        main.getlist("0:/");
        assertTrue(shown().containsAll(Arrays.asList("..", "a.zip", "dir")));
        assertFalse(shown().contains("note.txt"));
        choose("dir");
        assertEquals("0:/dir/", main.path);
        // Sorting makes the check independent of the order in which the folder listing comes back.
        assertEquals(Arrays.asList("..", "b.rar", "sub"), shown().stream().sorted().toList());
        choose("b.rar");
        assertEquals("0:/dir/b.rar", main.archname);
        showing(main.form);
        main.commandAction(main.comcancel, main.form);
        showing(main.list);
        main.commandAction(main.comback, main.list);
        assertEquals("0:/", main.path);
        choose("a.zip");
        assertEquals("0:/a.zip", main.archname);
        main.commandAction(main.comcancel, main.form);
        choose("..");
        // Going up from a drive's root lists the drives instead of a folder.
        assertEquals(Arrays.asList("..", "0:", "3:", "4:"), shown());
        choose("0:");
        assertEquals("0:/", main.path);
    }

    @Test
    public void unzipsIntoFolderNamedAfterArchive() throws Exception {
        new File(drive, "zip").mkdir();
        byte[] random=new byte[60000], tiny="0123456789".getBytes();
        new Random(1).nextBytes(random);
        byte[] big=Base64.getEncoder().encode(random);
        try (ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(new File(drive, "zip/z.zip")))) {
            ZipEntry stored=new ZipEntry("tiny.txt");
            CRC32 crc=new CRC32();
            crc.update(tiny);
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(tiny.length);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(tiny);
            ZipEntry deflated=new ZipEntry("sub/big.txt");
            // The extra field is one well-formed record: header id bytes 0x55 0x66, a
            // little-endian length of 2, then two data bytes.
            deflated.setExtra(new byte[] {0x55, 0x66, 2, 0, 1, 2});
            zip.putNextEntry(deflated);
            zip.write(big);
            putEntry(zip, "sub/", new byte[0]);
            putEntry(zip, "../x", tiny);
            for (int i=0;i<400;i++) // a central directory past 32 KB
                putEntry(zip, "folder_with_a_long_name/entry_"+i+".txt", tiny);
        }
        unpack("0:/zip/", "z.zip");
        assertTrue(shown().contains("z"));
        assertArrayEquals(tiny, Files.readAllBytes(new File(drive, "zip/z/tiny.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(drive, "zip/z/sub/big.txt").toPath()));
        assertFalse(new File(drive, "zip/x").exists());
        assertArrayEquals(tiny, Files.readAllBytes(new File(drive, "zip/z/folder_with_a_long_name/entry_399.txt").toPath()));
        // Cancel right after OK stops the unpacking
        Files.copy(new File(drive, "zip/z.zip").toPath(), new File(drive, "zip/c.zip").toPath());
        main.getlist("0:/zip/");
        choose("c.zip");
        main.commandAction(main.comOK, main.form);
        // Cancel comes while the unpacking thread has only just started, so the last of the 400
        // entries should never be written.
        main.commandAction(main.comcancel, main.form);
        unpacked();
        assertFalse(new File(drive, "zip/c/folder_with_a_long_name/entry_399.txt").exists());
    }

    @Test
    public void leavesNothingForFilesThatAreNotArchives() throws Exception {
        // An archive that cannot be read must not leave an empty target folder behind.
        unpack("0:/", "a.zip");
        assertFalse(new File(drive, "a").exists());
        unpack("0:/dir/", "b.rar");
        assertFalse(new File(drive, "dir/b").exists());
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(drive, path).toPath()));
    }

    @Test
    public void unrarsIntoFolderNamedAfterArchive() throws Exception {
        new File(drive, "rar").mkdir();
        // hello.rar and example.rar are test resources read from the classpath.
        for (String name : new String[] {"hello.rar", "example.rar"})
            Files.copy(MainTest.class.getResourceAsStream(name), new File(drive, "rar/"+name).toPath());
        unpack("0:/rar/", "hello.rar");
        assertTrue(shown().contains("hello"));
        assertEquals("hello the world!\nSample file to archive\n", read("rar/hello/testContent/hello.txt"));
        unpack("0:/rar/", "example.rar");
        assertEquals("foobar", read("rar/example/example/foo/bar.txt"));
        assertEquals("hogehoge", read("rar/example/example/hoge.txt"));
        // An empty folder stored in the archive is not created on disk.
        assertFalse(new File(drive, "rar/example/example/empty").exists());
    }
}
