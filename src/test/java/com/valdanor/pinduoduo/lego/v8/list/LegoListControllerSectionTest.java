package com.valdanor.pinduoduo.lego.v8.list;

import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * A section item whose template gives no node is left out of the list on every build.
 */
@RunWith(RobolectricTestRunner.class)
public class LegoListControllerSectionTest {

    @Test
    public void itemWithoutNodeStaysOutOnLaterBuilds() {
        LegoContextHelper.ensureLoaded();
        LegoContext legoContext = new LegoContext(RuntimeEnvironment.getApplication()) {
            final ExpressionEvaluator engine = new ExpressionEvaluator(this) {
                @Override
                public Parser.Node evaluateNodeWithArg(Parser.Node node, Parser.Node arg) {
                    return Parser.Node.undefinedNode();
                }
            };

            @Override
            public ExpressionEvaluator getScriptEngine() {
                return engine;
            }
        };
        StyleState style = new StyleState(legoContext);
        style.sectionTemplate = new Parser.Node();
        style.sectionData = new Parser.Node();
        Parser.Node item = new Parser.Node();
        item.keyValueList = Arrays.asList(new Parser.Node("__sid__"), new Parser.Node("a"));
        style.sectionData.listValue = Arrays.asList(item);
        Node section = new Node(21, style);
        LegoListController controller = new LegoListController(legoContext);

        assertEquals(0, controller.createCellAdapter(section, 0).getItemCount());
        assertEquals(0, controller.createCellAdapter(section, 0).getItemCount());
    }
}
