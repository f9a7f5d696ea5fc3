/*
 * Renders text as QR code PNG images with ZXing, either written to a file or returned as bytes,
 * and optionally with a caption drawn in black near the bottom-left of the code. The captioned
 * variants draw onto a BufferedImage before encoding it to PNG, while the plain variants let
 * MatrixToImageWriter write the matrix directly. main reads typed options through MapFennetro and
 * either writes one captioned image and launches an external display command, or with
 * generateLabels batch-writes shelf label images under /tmp.
 */
package net.fennetro.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

public class QRCodeGenerator {

    /**
     * Writes a plain QR code of width x height pixels to filePath; any encoding or I/O failure is
     * rethrown as FennetroRtException carrying the text.
     */
    public void generateQRCodeImage(String text, int width, int height, String filePath) {
        // Empty or null text is rejected here, so it is reported as INTERNAL_ILLEGALARGUMENT
        // instead of as a wrapped encoder failure.
        if (text == null || text.length() == 0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "QRCode generation failed, no text given");
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
            Path path = FileSystems.getDefault().getPath(filePath);
            MatrixToImageWriter.writeToPath(bitMatrix, "PNG", path);
        } catch(Throwable iox) {
            throw new FennetroRtException(ErrorCode.INTERNAL_UNKNOWN, "QRCode generation '" + text + "' failed", iox);
        }
    }

    /**
     * Uses a 350x350 image with a font size of 30 for the caption.
     */
    public void generateQRCodeImage(String text, String comment, String fileName) {
        generateQRCodeImage(text, comment, 350, 350, 30, fileName);
    }

    public void generateQRCodeImage(String text, String comment, int width, int height, float fontSize, String filePath) {
        if (text == null || text.length() == 0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "QRCode generation failed, no text given");
        try {
            // A null caption is turned into an empty string because Graphics.drawString throws
            // NullPointerException for null.
            if (comment == null || comment.length() == 0)
                comment = "";
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
            BufferedImage image = MatrixToImageWriter.toBufferedImage(bitMatrix);
            Graphics g = image.getGraphics();
            // The float overload of deriveFont sets the point size; passing an int would select
            // the style overload instead.
            g.setFont(g.getFont().deriveFont(fontSize));
            g.setColor(Color.BLACK);
            // The x offset is width/8 plus 6 and the baseline is 6 px above the bottom edge, e.g.
            // a 120x120 label puts the caption at x=21, y=114.
            g.drawString(comment, width/8+6, height-6);
            g.dispose();
            ImageIO.write(image, "png", new File(filePath));
        } catch(Throwable iox) {
            // The stack trace is printed in addition to being kept as the cause of the rethrown
            // exception.
            iox.printStackTrace();
            throw new FennetroRtException(ErrorCode.INTERNAL_UNKNOWN, "QRCode generation '" + text + "' failed", iox);
        }
    }

    /**
     * Returns PNG bytes instead of writing a file; empty text fails inside encode and surfaces as
     * FennetroRtException.
     */
    public byte[] getQRCodeImage(String text, String comment, int width, int height, float fontSize) {
        // Unlike the file variants there is no text check here, and the caption starts at width/8
        // without the extra 6 px, e.g. x=43 for width 350.
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
            BufferedImage image = MatrixToImageWriter.toBufferedImage(bitMatrix);
            Graphics g = image.getGraphics();
            g.setFont(g.getFont().deriveFont(fontSize));
            g.setColor(Color.BLACK);
            g.drawString(comment, width/8, height-6);
            g.dispose();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            return baos.toByteArray();
        } catch(Throwable iox) {
            throw new FennetroRtException(ErrorCode.INTERNAL_UNKNOWN, "QRCode generation '" + text + "' failed", iox);
        }
    }

    /**
     * Returns a caption-free PNG built straight from the matrix.
     */
    public byte[] getQRCodeImage(String text, int width, int height) {
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(bitMatrix, "PNG", baos);
            return baos.toByteArray();
        } catch(Throwable iox) {
            throw new FennetroRtException(ErrorCode.INTERNAL_UNKNOWN, "QRCode generation '" + text + "' failed", iox);
        }
    }

    public static void main(String[] args) {
        MapFennetro props = new MapFennetro(args, false);
        if (!props.get("generateLabels", false)) {
            String fn = props.get("fn", "/tmp/QRCodeGenerator.png");
            String text = props.get("text", "Hello World");
            // The caption defaults to the encoded text, so by default the image repeats its own
            // content underneath.
            String subtext = props.get("subtext", text);
            int w = props.get("width", 350);
            int h = props.get("height", 350);
            float fontSize = props.get("fontSize", 30f);
            FennetroConstants.writeFile(fn, new QRCodeGenerator().getQRCodeImage(text, subtext, w, h, fontSize));
            System.out.println("Created QR-Code " + fn);
            try {
                // Only a failure to launch the viewer is reported; it does not affect the image
                // already written.
                Runtime.getRuntime().exec(String.format("display " + fn, "/tmp"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            QRCodeGenerator qrCodeGenerator = new QRCodeGenerator();
            System.out.println("Created QR-Code generateLabels ...");
            // Two passes: "W" labels are 120 px with font 13 and depths 30, 50, 75; "S" labels are
            // 100 px with font 12 and depths 15, 30, 45.
            for (boolean isBigQR : new boolean[]{ true, false }) {
                String prefix = isBigQR ? "W" : "S";
                String baseDirStr = "/tmp/Schranklabels" + prefix;
                for (int shelfId = 1; shelfId <= 4; shelfId++) {
                    // columnCount runs 5, 10, ..., 275 (55 values) and is zero-padded to three
                    // digits, e.g. "005".
                    for (int columnCount = 5; columnCount < 280; columnCount += 5) {
                        String columnId = String.format("%03d", (columnCount));
                        for (int depth : isBigQR ? new int[] { 30, 50, 75 } : new int[] { 15, 30, 45 }) {
                            // Yields names like "W1.005.30"; across 2 sizes, 4 shelves, 55 columns
                            // and 3 depths this loop writes 1320 files.
                            String shortText = prefix + shelfId + "." + columnId + "." + depth;
                            new File(baseDirStr).mkdirs();
                            String fileName = baseDirStr + "/" + shortText + ".png";
                            // The label string is used both as encoded content and as printed
                            // caption.
                            qrCodeGenerator.generateQRCodeImage(shortText, shortText, isBigQR ? 120 : 100, isBigQR ? 120 : 100, isBigQR ? 13 : 12, fileName);
                            System.out.println("Generated label " + fileName);
                        }
                    }
                }
            }
        }
    }
}
