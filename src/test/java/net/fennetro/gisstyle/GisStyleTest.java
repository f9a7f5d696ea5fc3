package net.fennetro.gisstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.fennetro.genui.PoiConfig;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;

public class GisStyleTest {

    @Test
    public void firstRuleWhoseConditionHoldsGivesTheLineColor() {
        GisStyleRule red = GisStyleRule.parseLornetorLine("GCOL red \\ count>=3 # many");
        assertEquals("count>=3", red.getExpression());
        assertEquals("red", red.getValue());
        assertNull(GisStyleRule.parseLornetorLine("NOKEY red \\ true"));

        GisStyle style = new GisStyle("counts");
        style.addRule(red);
        GisStyleRule grey = GisStyleRule.parseLornetorLine("GCOL grey \\ true");
        grey.setSequenceNumber(2);
        red.setSequenceNumber(1);
        style.addRule(grey);
        StyleInterpreter interpreter = new StyleInterpreter(style);

        PoiConfig config = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/form\",\"poiAttribConfigs\":[{\"id\":\"count\",\"type\":\"int\"}]}");
        GpsData many = new GpsData("$FENNETRO,poiUniqueId=test-poicfg/form,@test-poicfg/form//count=5");
        GpsData few = new GpsData("$FENNETRO,poiUniqueId=test-poicfg/form,@test-poicfg/form//count=1");
        assertEquals("red", interpreter.getMatch(LayerAttributeEnum.LINE_COLOR, new PoiReplaceVariable2(config, many, new PoiReplaceOptions())).getValue());
        assertEquals("grey", interpreter.getMatch(LayerAttributeEnum.LINE_COLOR, new PoiReplaceVariable2(config, few, new PoiReplaceOptions())).getValue());
        assertNull(interpreter.getMatch(LayerAttributeEnum.LINE_WIDTH, new PoiReplaceVariable2(config, few, new PoiReplaceOptions())));
    }

    @Test
    public void collectsEachErrorWithoutMessageOnce() {
        GisStyle style = new GisStyle("counts");
        GisStyleRule rule = GisStyleRule.parseLornetorLine("GCOL red \\ true");
        style.addRule(rule);
        style.setErrorCollector(new GisStyleErrorCollector(style));
        style.addErrorItem(new GisStyleErrorItem(rule, null, GisStyleErrorItem.ErrorSourceEnum.EXPRESSION, null));
        style.addErrorItem(new GisStyleErrorItem(rule, null, GisStyleErrorItem.ErrorSourceEnum.EXPRESSION, null));
        assertEquals(1, style.getErrorCollector().getOnlyNewItems(null).size());
    }
}
