package com.garrevan.view.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.exception.CloudWindowException;
import com.garrevan.view.exception.NoDvidException;
import com.garrevan.view.exception.NoDvidValueException;
import com.garrevan.view.exception.NoViewException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/** The expressions that a device description's attributes hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExpressionEvaluatorTest {

	private XmlContainer container;

	@Before
	public void setUp() throws Exception {
		AppContext.context = Robolectric.buildActivity(Activity.class).setup().get();
		String xml = "<root><relation><dvid id=\"3\" value=\"24\"/><dvid id=\"7\"/></relation>"
				+ "<text name=\"label\" value=\"5\"/></root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		BaseDevice device = new BaseDevice();
		device.setId("dev1");
		container = new XmlContainer(device, root, false);
		container.getView("label").show();
	}

	private static Condition condition(String text) {
		Condition condition = new Condition();
		condition.setCondition(text);
		return condition;
	}

	@Test
	public void operatorsFollowTheirPrecedence() {
		assertEquals("14", ExpressionEvaluator.evaluate(null, "2+3*4"));
		assertEquals("20", ExpressionEvaluator.evaluate(null, "(2+3)*4"));
		assertEquals("3", ExpressionEvaluator.evaluate(null, "10-4-3"));
		assertEquals("3", ExpressionEvaluator.evaluate(null, "7%4"));
		assertEquals("-6", ExpressionEvaluator.evaluate(null, "-2*3"));
		assertEquals("true", ExpressionEvaluator.evaluate(null, "1+2==3 && 4>5 || !0"));
		assertEquals("false", ExpressionEvaluator.evaluate(null, "2>=3 || 1!=1"));
		assertEquals("b", ExpressionEvaluator.evaluate(null, "1>2 ? 'a' : 'b'"));
		assertEquals("t1", ExpressionEvaluator.evaluate(null, "'t'+1"));
		assertEquals("true", ExpressionEvaluator.evaluate(null, "'auto'==auto"));
	}

	@Test
	public void numbersAreRoundedAsAsked() {
		assertEquals("2", ExpressionEvaluator.evaluateExpression(null, "10/4", 0, "down"));
		assertEquals("3", ExpressionEvaluator.evaluateExpression(null, "10/4", 0, "up"));
		assertEquals("0.67", ExpressionEvaluator.evaluateExpression(null, "2/3", 2, "round"));
		assertEquals("2.5", ExpressionEvaluator.evaluateExpression(null, "10/4", 0, null));
		// a lone operand is kept as written
		assertEquals("007", ExpressionEvaluator.evaluateExpression(null, "007", 0, "down"));
	}

	@Test
	public void referencesTakeDvidViewAndVariableValues() {
		ViewGlobal.getInstance().putValue("step", "2", "dev1", false);
		assertEquals("25", ExpressionEvaluator.evaluate(container, "{3}+1"));
		assertEquals("48", ExpressionEvaluator.evaluate(container, "$3*$step"));
		assertEquals("29", ExpressionEvaluator.evaluate(container, "{3}+{label}"));
		assertEquals("Temp: 24℃", ExpressionEvaluator.evaluate(container, "Temp: {3}℃"));
		assertEquals("24 {9}", ExpressionEvaluator.replaceVariables(container, "{3} {9}"));
		assertEquals("24>{label}", ExpressionEvaluator.replaceDvids(container, "{3}>{label}"));
		assertTrue(ExpressionEvaluator.checkCondition(container, condition("{3}>20 && $step==2")));
		assertTrue(ExpressionEvaluator.checkCondition(container, condition(null)));
	}

	@Test
	public void jsonPlaceholdersTakeFieldsOfTheData() throws Exception {
		JSONObject data = new JSONObject("{\"name\":\"lamp\",\"on\":1}");
		assertEquals("lamp is 1 [off]", ExpressionEvaluator.replaceJsonPlaceholders(data, "[name] is [on] [off]"));
	}

	@Test
	public void missingValuesAreErrors() {
		try {
			ExpressionEvaluator.evaluate(container, "{9}+1");
			fail("a dvid that is missing");
		} catch (NoDvidException expected) {
		}
		try {
			ExpressionEvaluator.evaluate(container, "$nothing");
			fail("a variable that is missing");
		} catch (NoViewException expected) {
		}
		try {
			ExpressionEvaluator.evaluate(container, "{7}");
			fail("a dvid without a value");
		} catch (NoDvidValueException expected) {
		}
		assertNull(ExpressionEvaluator.evaluateExpression(container, "$nothing*2", 0, "down"));
		assertFalse(ExpressionEvaluator.checkCondition(container, condition("$nothing==1")));
	}

	@Test
	public void badOperandsAreErrors() {
		try {
			ExpressionEvaluator.evaluate(null, "1/0");
			fail("division by zero");
		} catch (CloudWindowException expected) {
		}
		try {
			ExpressionEvaluator.evaluate(null, "'a'*2");
			fail("a word is not a number");
		} catch (CloudWindowException expected) {
		}
		assertFalse(ExpressionEvaluator.checkCondition(null, condition("hello world")));
	}
}
