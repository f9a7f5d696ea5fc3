package net.fennetro.qrcode;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.fennetro.util.FennetroRtException;

public class QRCodeGeneratorTest {

    @Test
    public void writesReadableCodeWithCaption() throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        QRCodeGenerator.main(new String[] { "-fn", png.getPath(), "-text", "W1.005.30", "-width", "200", "-height", "200", "-fontSize", "14" });
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(png))));
        assertEquals("W1.005.30", new QRCodeReader().decode(bitmap).getText());
    }

    @Test(expected = FennetroRtException.class)
    public void refusesEmptyText() throws Exception {
        new QRCodeGenerator().generateQRCodeImage("", "caption", File.createTempFile("qrcode", ".png").getPath());
    }
}
