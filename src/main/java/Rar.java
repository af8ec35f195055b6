import java.io.IOException;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.BlockHeader;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.unpack.ComprDataIO;
import com.github.junrar.unpack.Unpack;

/* RAR decompression for Main: junrar's Unpack decodes, reading the archive
   through Main.UnpRead into InBuf and writing out of Window through Main.UnpWrite. */
public class Rar extends ComprDataIO {
    Main main;
    Unpack unpack;
    int DestUnpSize;
    boolean Suspended;
    byte[] InBuf, Window;

    public Rar(Main main) {
        super(null);
        this.main=main;
    }

    void UnpackInit() throws IOException {
        Suspended=false;
        unpack=new Unpack(this);
        unpack.init(null);
        // Main hands only compressed entries to Rar: a file header (0x74) whose unpack method is not stored (0x30)
        byte[] header=new byte[22];
        header[15]=1; header[21]='x'; // name length and name
        try { setSubHeader(new FileHeader(new BlockHeader(new BaseBlock(new byte[] {0, 0, 0x74, 0, 0, 0, 0}), new byte[4]), header)); }
        catch (RarException e) { throw new IOException(e); }
    }

    void DoUnpack(int UnpVer, boolean solid) throws IOException {
        unpack.setDestSize(DestUnpSize);
        unpack.setSuspended(Suspended);
        try { unpack.doUnpack(UnpVer, solid); }
        catch (RarException e) { throw new IOException(e); }
    }

    public int unpRead(byte[] buf, int offset, int size) {
        InBuf=buf;
        return main.UnpRead(offset, size);
    }

    public void unpWrite(byte[] buf, int offset, int size) {
        Window=buf;
        main.UnpWrite(offset, size);
        unpack.setSuspended(Suspended);
    }
}
