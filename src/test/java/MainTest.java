import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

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
        System.setProperty("user.home", home.getPath());
        drive=new File(home, ".microemulator/filesystem/0:");
        new File(drive, "dir/sub").mkdirs();
        new File(drive, "note.txt").createNewFile();
        new File(drive, "a.zip").createNewFile();
        new File(drive, "dir/b.rar").createNewFile();
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        main=(Main)MIDletBridge.getCurrentMIDlet();
    }

    static void choose(String name) {
        int i=Arrays.asList(main.filelist).indexOf(name);
        assertTrue(name+" in "+shown(), i>=0);
        main.list.setSelectedIndex(i, true);
        main.commandAction(main.comOK, main.list);
    }

    // the emulator shows a screen from its own event thread
    static void showing(Object screen) throws InterruptedException {
        for (int i=0;i<50 && main.display.getCurrent()!=screen;i++) Thread.sleep(100);
        assertSame(screen, main.display.getCurrent());
    }

    static List<String> shown() {
        return Arrays.asList(main.filelist);
    }

    @Test
    public void browsesFoldersAndArchives() throws Exception {
        main.getlist("0:/");
        assertEquals(Arrays.asList("..", "a.zip", "dir"), shown().stream().sorted().toList());
        choose("dir");
        assertEquals("0:/dir/", main.path);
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
        assertEquals(Arrays.asList("..", "0:", "3:", "4:"), shown());
        choose("0:");
        assertEquals("0:/", main.path);
    }
}
