package net.fennetro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.PropertyCollection;

public class ReportDescriptionTest {

    @Test
    public void reportDescriptorDeliveryAndFileName() {
        PropertyCollection pc = QueryReport.parse("Trees.xml", "reportTemplateId=poi/treeFormular.jrxml,poiUniqueId=demo/trees,mailto=a@example.org");
        QueryReport report = new QueryReport(null, pc, Arrays.asList("t1", "t2"));
        assertEquals("Trees.xml", report.getReportName());
        assertTrue(report.isPoiType());
        assertEquals("demo/trees", report.getPoiUniqueId());
        assertEquals("t1,t2", report.getPropertyCollection().getValue("filter/guidCsv", ""));
        assertFalse(QueryReport.isPoiType(QueryReport.parse("sum.xml", "reportTemplateId=poi/sum.jrxml")));

        PropertyCollection overrides = new PropertyCollection();
        overrides.put("mailtoCC", "c@example.org,d@example.org");
        ReportDestinations dests = ReportDestinations.parseCsv(",mailto:\"x@example.org;y@example.org\",file://out/r.pdf,mailRawData:1,publishReport:false", overrides);
        assertEquals("x@example.org,y@example.org", dests.getMailtoCsv());
        assertEquals("c@example.org,d@example.org", dests.getMailtoCcCsv());
        assertEquals("out/r.pdf", dests.getFileName());
        assertEquals("application/x-gzip", dests.getCompressMimeType());
        assertFalse(dests.hasPublishReport());
        assertFalse(dests.hasMailtoBcc());

        ReportFileNameBase name = new ReportFileNameBase("/safe/${user}/${report}", MimeTypeEnum.PDF) {
            @Override
            public String get(String key) {
                return "user".equals(key) ? "jane.doe" : "report".equals(key) ? "../Trees" : super.get(key);
            }
        };
        // one flat file name: no path separators or dots from the values
        assertEquals("_safe_jane_doe____Trees.pdf", name.getFileName());
    }
}
