package com.garrevan.view.helper;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.data.DataHolder;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.exception.CloudWindowException;
import com.garrevan.view.exception.NoDvidException;
import com.garrevan.view.exception.NoDvidValueException;
import com.garrevan.view.exception.NoViewException;
import com.garrevan.view.exception.NoViewValueException;
import com.garrevan.view.widget.BaseView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 界面描述中属性值的表达式。
 * <p>
 * 引用：{名称} 或 $名称，名称为 dvid（设备状态值）、var 变量、控件名或动作名，依次查找；{_DNAME_} 为设备名称；
 * [key] 取绑定控件数据中的字段。<br>
 * 运算（优先级由低到高）：? :，||，&&，== !=，&lt; &lt;= &gt; &gt;=，+ -，* / %，一元 - !，括号。<br>
 * 操作数：数字、'文字' 或 "文字"、单词（按文字处理）、引用。+ 两边不都是数字时按文字拼接；比较结果为 true/false。<br>
 * 不能按表达式解析的内容（如 "温度 {1001}℃"）按文字处理，只替换其中的引用。
 */
public class ExpressionEvaluator {

	private static final String TAG = ExpressionEvaluator.class.getSimpleName();

	private static final Pattern REFERENCE = Pattern.compile("\\$([A-Za-z0-9_]+)|\\{([A-Za-z0-9_]+)\\}");
	private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\[\\]]+)\\]");
	private static final String DEVICE_NAME = "_DNAME_";
	private static final Pattern NUMBER = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");

	/**
	 * 替换文字中能找到值的引用，找不到的保留原样
	 */
	public static String replaceVariables(XmlContainer container, String text) {
		return substitute(container, text, false, false);
	}

	/**
	 * 只替换文字中的 dvid 引用（在指定容器中查找），其他引用保留原样
	 */
	public static String replaceDvids(XmlContainer container, String text) {
		return substitute(container, text, false, true);
	}

	/**
	 * 用数据中的字段替换文字中的 [key]，数据中没有的 key 保留原样
	 */
	public static String replaceJsonPlaceholders(JSONObject data, String text) {
		if (data == null || text == null) {
			return text;
		}
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			String value = data.has(key) ? data.optString(key) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 计算表达式，引用缺失或运算出错时抛出 CloudWindowException
	 */
	public static String evaluate(XmlContainer container, String text) {
		if (text == null) {
			return null;
		}
		return format(compute(container, text), 0, null);
	}

	/**
	 * 计算表达式，数字结果按 decimal 位小数、round（up 进位，down 舍位，round 四舍五入；为空时不处理）取舍。
	 *
	 * @return 结果；引用缺失或运算出错时为 null
	 */
	public static String evaluateExpression(XmlContainer container, String text, int decimal, String round) {
		if (text == null) {
			return null;
		}
		try {
			return format(compute(container, text), decimal, round);
		} catch (CloudWindowException e) {
			LogUtils.logWarn(TAG, text + " : " + e.getMessage());
			return null;
		}
	}

	/**
	 * 以 @ 开头的文字先取设备资源中的多语言文字，再按 evaluateExpression 计算
	 */
	public static String evaluateText(XmlContainer container, String text, int decimal, String round) {
		if (text != null && text.startsWith("@") && container != null && container.getPageInfo() != null) {
			String localized = I18nResources.getLocalizedString(container.getPageInfo(), text);
			if (localized != null) {
				text = localized;
			}
		}
		return evaluateExpression(container, text, decimal, round);
	}

	/**
	 * 检查条件是否成立：没有条件表达式时成立；userData 的第一项为绑定控件名，其数据替换条件中的 [key]
	 */
	public static boolean checkCondition(XmlContainer container, Condition condition, Object... userData) {
		if (condition == null) {
			return false;
		}
		String text = condition.getCondition();
		if (text == null || text.trim().length() == 0) {
			return true;
		}
		if (userData != null && userData.length > 0 && userData[0] instanceof String && container != null
				&& text.contains("[")) {
			DataHolder holder = container.getNamedWidget((String) userData[0]);
			if (holder != null) {
				text = replaceJsonPlaceholders(holder.getData(), text);
			}
		}
		try {
			return toBoolean(compute(container, text).value);
		} catch (CloudWindowException e) {
			LogUtils.logWarn(TAG, "condition " + text + " : " + e.getMessage());
			return false;
		}
	}

	/** 计算结果；operand 为 true 时表达式只是一个操作数，text 为其原文 */
	private static class Result {
		Object value;
		boolean operand;
		String text;
	}

	private static class SyntaxException extends Exception {
		private static final long serialVersionUID = 1L;

		SyntaxException(String message) {
			super(message);
		}
	}

	private static Result compute(XmlContainer container, String text) {
		Result result = new Result();
		try {
			Parser parser = new Parser(container, tokenize(text));
			result.value = parser.parse();
			result.operand = parser.tokens.size() == 1;
			if (result.operand) {
				result.text = parser.firstText;
			}
		} catch (SyntaxException e) {
			// 不是表达式，按文字处理
			result.value = substitute(container, text, true, false);
			result.operand = true;
			result.text = (String) result.value;
		}
		return result;
	}

	private static String format(Result result, int decimal, String round) {
		if (result.operand) {
			return result.text;
		}
		Object value = result.value;
		if (value instanceof BigDecimal) {
			BigDecimal number = (BigDecimal) value;
			if (round != null) {
				RoundingMode mode = "up".equals(round) ? RoundingMode.UP
						: "round".equals(round) ? RoundingMode.HALF_UP : RoundingMode.DOWN;
				return number.setScale(decimal, mode).toPlainString();
			}
			return display(number);
		}
		return display(value);
	}

	private static String display(Object value) {
		if (value instanceof BigDecimal) {
			BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
			if (number.scale() < 0) {
				number = number.setScale(0);
			}
			return number.toPlainString();
		}
		return String.valueOf(value);
	}

	private static String substitute(XmlContainer container, String text, boolean strict, boolean dvidsOnly) {
		if (text == null) {
			return null;
		}
		Matcher m = REFERENCE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			String value;
			if (strict) {
				value = resolve(container, name);
			} else {
				value = dvidsOnly ? findDvidValue(container, name) : findValue(container, name);
				if (value == null) {
					value = m.group();
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String findDvidValue(XmlContainer container, String name) {
		DvidInfo info = ViewUtils.findDvidInfo(container, name);
		return info == null ? null : info.getValue();
	}

	private static String findValue(XmlContainer container, String name) {
		try {
			return resolve(container, name);
		} catch (CloudWindowException e) {
			return null;
		}
	}

	/**
	 * 引用的值：dvid、var 变量、控件、动作依次查找
	 */
	private static String resolve(XmlContainer container, String name) {
		if (DEVICE_NAME.equals(name) && container != null && container.getPageInfo() != null) {
			return container.getPageInfo().getName();
		}
		DvidInfo info = ViewUtils.findDvidInfo(container, name);
		if (info != null) {
			if (info.getValue() == null) {
				throw new NoDvidValueException(name);
			}
			return info.getValue();
		}
		if (container != null) {
			if (container.getPageInfo() != null) {
				String var = ViewGlobal.getInstance().getValue(name, container.getPageInfo().getId(), !container.isMain());
				if (var != null) {
					return var;
				}
			}
			BaseView view = container.getView(name);
			if (view != null) {
				if (view.getValue() == null) {
					throw new NoViewValueException(name);
				}
				return view.getValue();
			}
			BaseAction action = container.getAction(name);
			if (action != null) {
				if (action.getValue() == null) {
					throw new NoViewValueException(name);
				}
				return action.getValue();
			}
		}
		if (Character.isDigit(name.charAt(0))) {
			throw new NoDvidException(name);
		}
		throw new NoViewException(name);
	}

	private static BigDecimal toNumber(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof String && NUMBER.matcher((String) value).matches()) {
			return new BigDecimal((String) value);
		}
		throw new CloudWindowException("not a number: " + value);
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).signum() != 0;
		}
		if ("true".equals(value)) {
			return true;
		}
		if ("false".equals(value)) {
			return false;
		}
		if (value instanceof String && NUMBER.matcher((String) value).matches()) {
			return new BigDecimal((String) value).signum() != 0;
		}
		throw new CloudWindowException("not a condition: " + value);
	}

	private static boolean isNumber(Object value) {
		return value instanceof BigDecimal
				|| (value instanceof String && NUMBER.matcher((String) value).matches());
	}

	// ---- tokens ----

	private static final String[] OPERATORS = { "==", "!=", ">=", "<=", "&&", "||", ">", "<", "+", "-", "*", "/",
			"%", "!", "?", ":", "(", ")" };

	private static final int NUM = 0, STR = 1, REF = 2, OP = 3;

	private static class Token {
		final int kind;
		final String text;

		Token(int kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private static boolean isNameChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
	}

	private static List<Token> tokenize(String text) throws SyntaxException {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c)) {
				int start = i;
				while (i < n && Character.isDigit(text.charAt(i))) i++;
				if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
					i++;
					while (i < n && Character.isDigit(text.charAt(i))) i++;
				}
				tokens.add(new Token(NUM, text.substring(start, i)));
			} else if (c == '\'' || c == '"') {
				int end = text.indexOf(c, i + 1);
				if (end < 0) {
					throw new SyntaxException("unclosed string");
				}
				tokens.add(new Token(STR, text.substring(i + 1, end)));
				i = end + 1;
			} else if (c == '$' || c == '{') {
				int start = ++i;
				while (i < n && isNameChar(text.charAt(i))) i++;
				if (i == start) {
					throw new SyntaxException(c + " without a name");
				}
				tokens.add(new Token(REF, text.substring(start, i)));
				if (c == '{') {
					if (i >= n || text.charAt(i) != '}') {
						throw new SyntaxException("{ without }");
					}
					i++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) i++;
				tokens.add(new Token(STR, text.substring(start, i)));
			} else {
				String op = null;
				for (String o : OPERATORS) {
					if (text.startsWith(o, i)) {
						op = o;
						break;
					}
				}
				if (op == null) {
					throw new SyntaxException("unknown character " + c);
				}
				tokens.add(new Token(OP, op));
				i += op.length();
			}
		}
		if (tokens.isEmpty()) {
			throw new SyntaxException("empty");
		}
		return tokens;
	}

	// ---- parser: evaluates while it reads ----

	private static class Parser {
		private final XmlContainer container;
		final List<Token> tokens;
		private int pos = 0;
		String firstText;
		/** 为 true 时只读过不取值（条件运算中不执行的分支） */
		private boolean skip;

		Parser(XmlContainer container, List<Token> tokens) {
			this.container = container;
			this.tokens = tokens;
		}

		Object parse() throws SyntaxException {
			Object value = ternary();
			if (pos != tokens.size()) {
				throw new SyntaxException("unexpected " + tokens.get(pos).text);
			}
			return value;
		}

		private boolean accept(String op) {
			if (pos < tokens.size() && tokens.get(pos).kind == OP && tokens.get(pos).text.equals(op)) {
				pos++;
				return true;
			}
			return false;
		}

		private Object ternary() throws SyntaxException {
			Object test = or();
			if (accept("?")) {
				boolean outer = skip;
				boolean cond = skip || toBoolean(test);
				skip = outer || !cond;
				Object yes = ternary();
				if (!accept(":")) {
					throw new SyntaxException("? without :");
				}
				skip = outer || cond;
				Object no = ternary();
				skip = outer;
				return cond ? yes : no;
			}
			return test;
		}

		private Object or() throws SyntaxException {
			Object left = and();
			while (accept("||")) {
				Object right = and();
				left = toBoolean(left) || toBoolean(right);
			}
			return left;
		}

		private Object and() throws SyntaxException {
			Object left = equality();
			while (accept("&&")) {
				Object right = equality();
				left = toBoolean(left) && toBoolean(right);
			}
			return left;
		}

		private Object equality() throws SyntaxException {
			Object left = relational();
			while (true) {
				boolean equal;
				if (accept("==")) {
					equal = true;
				} else if (accept("!=")) {
					equal = false;
				} else {
					return left;
				}
				Object right = relational();
				boolean same = isNumber(left) && isNumber(right)
						? toNumber(left).compareTo(toNumber(right)) == 0
						: display(left).equals(display(right));
				left = equal == same;
			}
		}

		private Object relational() throws SyntaxException {
			Object left = additive();
			while (true) {
				String op;
				if (accept("<=")) op = "<=";
				else if (accept(">=")) op = ">=";
				else if (accept("<")) op = "<";
				else if (accept(">")) op = ">";
				else return left;
				int cmp = toNumber(left).compareTo(toNumber(additive()));
				left = op.equals("<") ? cmp < 0 : op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp >= 0;
			}
		}

		private Object additive() throws SyntaxException {
			Object left = multiplicative();
			while (true) {
				if (accept("+")) {
					Object right = multiplicative();
					left = isNumber(left) && isNumber(right) ? toNumber(left).add(toNumber(right))
							: display(left) + display(right);
				} else if (accept("-")) {
					left = toNumber(left).subtract(toNumber(multiplicative()));
				} else {
					return left;
				}
			}
		}

		private Object multiplicative() throws SyntaxException {
			Object left = unary();
			while (true) {
				if (accept("*")) {
					left = toNumber(left).multiply(toNumber(unary()));
				} else if (accept("/")) {
					BigDecimal divisor = toNumber(unary());
					if (divisor.signum() == 0) {
						throw new CloudWindowException("division by zero");
					}
					left = toNumber(left).divide(divisor, MathContext.DECIMAL64);
				} else if (accept("%")) {
					BigDecimal divisor = toNumber(unary());
					if (divisor.signum() == 0) {
						throw new CloudWindowException("division by zero");
					}
					left = toNumber(left).remainder(divisor);
				} else {
					return left;
				}
			}
		}

		private Object unary() throws SyntaxException {
			if (accept("-")) {
				return toNumber(unary()).negate();
			}
			if (accept("!")) {
				return !toBoolean(unary());
			}
			return primary();
		}

		private Object primary() throws SyntaxException {
			if (pos >= tokens.size()) {
				throw new SyntaxException("operand expected");
			}
			Token token = tokens.get(pos);
			if (token.kind == OP) {
				if (accept("(")) {
					Object value = ternary();
					if (!accept(")")) {
						throw new SyntaxException(") expected");
					}
					return value;
				}
				throw new SyntaxException("operand expected at " + token.text);
			}
			pos++;
			if (skip) {
				return BigDecimal.ONE;
			}
			String value = token.kind == REF ? resolve(container, token.text) : token.text;
			if (firstText == null) {
				firstText = value;
			}
			return token.kind == NUM ? new BigDecimal(value) : value;
		}
	}
}
