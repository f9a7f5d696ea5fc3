package net.fennetro.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zenviVex.util.Global;

public class AccountImportExcelTest {

    @Test
    public void importsAccountsFromXlsAndOds() throws Throwable {
        for (String type : new String[] { "xls", "ods" }) {
            File sheet = new File(Files.createTempDirectory("import").toFile(), "accountsTest." + type);
            Files.copy(getClass().getResourceAsStream("accounts." + type), sheet.toPath(), StandardCopyOption.REPLACE_EXISTING);
            List<AccountColumns> rows = new ArrayList<>();
            AccountImportExcel importer = new AccountImportExcel(new Global(new String[] { "-fn", sheet.getPath() })) {
                @Override
                public void onOneRowRead(int iRow, AccountColumns account) {
                    rows.add(account);
                }
            };
            importer.importAccounts();
            assertEquals(type, 2, rows.size());
            assertEquals("tom.tracker", rows.get(0).getLoginName());
            assertEquals("ann@example.org", rows.get(1).getValue(AccountColumnEnum.email));
            assertEquals("secret2", rows.get(1).getValue(AccountColumnEnum.password));
            // columns missing in the sheet get their defaults
            assertEquals("Europe/Berlin", rows.get(0).getValue(AccountColumnEnum.timeZone));
            String script = new String(Files.readAllBytes(new File(importer.getCommandlineScriptNameTmp()).toPath()), StandardCharsets.UTF_8);
            assertTrue(script, script.contains("-action removeAccount -loginNames tom.tracker,ann.plough"));
        }
    }
}
