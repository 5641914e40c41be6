package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CadExport.codec: the bundled codec is installed once under its verified SHA-256. */
@RunWith(RobolectricTestRunner.class)
public class CadExportCodecTest {
    @Test
    public void codecInstalledUnderItsChecksum() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File codec = CadExport.codec(c);
        byte[] bytes = Files.readAllBytes(codec.toPath());
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        assertEquals(hash + ".js", codec.getName());
        // No temporary copy is left, and a second call reuses the installed file.
        assertArrayEquals(new String[] { codec.getName() }, codec.getParentFile().list());
        assertEquals(codec, CadExport.codec(c));
    }
}
