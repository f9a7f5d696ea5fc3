package net.fennetro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The shared helpers: compression, archives, hashes, MAC forms, passwords, login-name conventions. */
public class FennetroConstantsTest {

  @Test
  public void compressionArchivesAndHashes() throws Exception {
    byte[] text = "fennetro fennetro fennetro".getBytes(StandardCharsets.UTF_8);
    byte[] gz = FennetroConstants.gzip(text);
    assertArrayEquals(text, FennetroConstants.gunzip(gz, 0, gz.length));
    assertArrayEquals(text, FennetroConstants.unzip(FennetroConstants.zip(text)));
    assertNull(FennetroConstants.gunzip(text, 0, text.length));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", FennetroConstants.md5sum("abc"));

    // a directory tree goes into a zip with names relative to its root
    File root = Files.createTempDirectory("zipdir").toFile();
    new File(root, "sub").mkdirs();
    Files.write(new File(root, "a.txt").toPath(), text);
    Files.write(new File(root, "sub/b.txt").toPath(), text);
    List<File> files = new ArrayList<>();
    ZipDirectory.getAllFiles(root, files);
    File zip = new File(root.getParentFile(), root.getName() + ".zip");
    assertEquals(2, ZipDirectory.writeZipFile(root, zip.getAbsolutePath(), files));
    TreeSet<String> names = new TreeSet<>();
    try (ZipFile zf = new ZipFile(zip)) {
      zf.stream().forEach(e -> names.add(e.getName()));
    }
    assertEquals("[a.txt, sub/b.txt]", names.toString());
  }

  @Test
  public void macAddressesPasswordsAndLoginNames() {
    assertEquals("02:11:22:33:AA:55", FennetroConstants.toMacAddressDotted("02112233aa55", true));
    assertEquals("02112233aa55", FennetroConstants.toMacAddressUndotted("02:11:22:33:AA:55", false));
    assertTrue(FennetroConstants.isSameMacAddress("02:11:22:33:aa:55", "02112233AA55"));
    long pin = FennetroConstants.getRandomPasswordLong(6);
    assertTrue(pin >= 100000 && pin <= 999999);
    assertEquals(12.35, FennetroConstants.roundCommercial(12.3456), 0);

    // company token from e-mail or KUERZEL-PERSON login names; relation templates need a hyphen and
    // four characters before a wildcard
    assertEquals("acme", CompanyTokenLoginNameConvention.guessKuerzelFromLoginName("joe@acme.example"));
    assertEquals("acme", CompanyTokenLoginNameConvention.guessKuerzelFromLoginName("acme-joe-truck"));
    assertEquals("k-acme", CompanyTokenLoginNameConvention.guessKuerzelFromLoginName("k-acme-joe"));
    assertEquals("acme-tablet", CompanyTokenLoginNameConvention.replaceLoginNamePostfix("acme-joe", "-tablet"));
    String regex = CompanyTokenLoginNameConvention.getAccountRelationRegexFromTemplate("acme-*, bcde-?");
    assertEquals("^(acme-.*)|(bcde-.)$", regex);
    assertEquals("acme-*,bcde-?", CompanyTokenLoginNameConvention.getAccountRelationTemplateFromRegex(regex));
    assertTrue(CompanyTokenLoginNameConvention.validateAccountRelationTemplate("acme-*, bcde-?"));
    assertFalse(CompanyTokenLoginNameConvention.validateAccountRelationTemplate("acme*"));
    assertFalse(CompanyTokenLoginNameConvention.validateAccountRelationTemplate("ac-*"));
  }
}
