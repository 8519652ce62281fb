/*
 * Parses and evaluates an expression in one pass by recursive descent. evaluate stores the text
 * and a cursor in fields, and sum, product, unary and primary advance that cursor, each level
 * calling the next tighter one, so precedence follows from the order of the calls. Every token is
 * read through eat, which skips whitespace first. Variables set by setVariable last across
 * evaluate calls until clear. getVariablesWithin scans the text on its own, without touching the
 * parse state, and lists the names a caller has to set.
 */
package plugins.units.math.mathexpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates arithmetic expressions with variables: + - * / % ^ (power, right-associative, above
 * unary minus), parentheses, the constants E, Euler, LN2, LN10, LOG2E, LOG10E, PHI, PI and the
 * functions listed in FUNCTIONS (called as name(arg, ...)).
 */
public class MathEval {

	/**
	 * Looked up only after the variables, so setVariable("PI", 3) makes PI evaluate to 3.
	 */
	private static final Map<String, Double> CONSTANTS = Map.of("E", Math.E, "Euler", 0.5772156649015329,
		"LN2", Math.log(2), "LN10", Math.log(10), "LOG2E", 1 / Math.log(2), "LOG10E", 1 / Math.log(10),
		"PHI", (1 + Math.sqrt(5)) / 2, "PI", Math.PI);

	/**
	 * The leading and trailing spaces let function() match whole words with contains(" name "), so
	 * a fragment such as "os" from "cos" is not accepted.
	 */
	private static final String FUNCTIONS = " abs acos asin atan cbrt ceil cos cosh exp expm1 floor log log10 log1p max min pow"
		+ " random round roundHE signum sin sinh sqrt tan tanh toDegrees toRadians ulp ";

	private final Map<String, Double> variables = new HashMap<>();
	private String text;
	private int pos;

	public MathEval() {
	}

	public void setVariable(String _name, double _value) {
		variables.put(_name, _value);
	}

	public void clear() {
		variables.clear();
	}

	/** The names in the expression that are neither constants nor functions, in order of first appearance. */
	public ArrayList<String> getVariablesWithin(String _expression) {
		ArrayList<String> found = new ArrayList<>();
		String s = _expression == null ? "" : _expression;
		// A number is skipped as a whole, so the exponent in "2e5" is not read as a name "e5".
		for (int i = 0; i < s.length();) {
			char c = s.charAt(i);
			if (Character.isDigit(c) || c == '.') {
				i = numberEnd(s, i);
			} else if (Character.isLetter(c) || c == '_') {
				int end = nameEnd(s, i);
				String name = s.substring(i, end);
				int next = end;
				while (next < s.length() && Character.isWhitespace(s.charAt(next))) next++;
				// Whitespace before '(' is allowed, as in primary, where eat skips it too. Any
				// name followed by '(' counts as a call, even one that is not a known function.
				// Example: "x + sin(y) * PI" yields [x, y].
				boolean call = next < s.length() && s.charAt(next) == '(';
				if (!call && !CONSTANTS.containsKey(name) && !found.contains(name)) found.add(name);
				i = end;
			} else {
				i++;
			}
		}
		return found;
	}

	public double evaluate(String _expression) {
		text = _expression == null ? "" : _expression;
		pos = 0;
		// sum consumes as much as parses, and anything left over, such as the ')' in "1)", raises
		// the error below.
		double v = sum();
		skip();
		if (pos < text.length()) throw error("unexpected '" + text.charAt(pos) + "'");
		return v;
	}

	private double sum() {
		double v = product();
		// The loop makes + and - left-associative: "5-2-1" is (5-2)-1 = 2.
		while (true) {
			if (eat('+')) v += product();
			else if (eat('-')) v -= product();
			else return v;
		}
	}

	private double product() {
		double v = unary();
		while (true) {
			if (eat('*')) v *= unary();
			else if (eat('/')) v /= unary();
			else if (eat('%')) v %= unary();
			else return v;
		}
	}

	private double unary() {
		// Minus recurses into unary, so it applies to the whole power: "-2^2" is -(2^2) = -4.
		if (eat('-')) return -unary();
		if (eat('+')) return unary();
		double base = primary();
		// The exponent is parsed by unary, not primary, so powers chain to the right and can be
		// signed: "2^3^2" is 2^9 = 512 and "2^-1" is 0.5.
		return eat('^') ? Math.pow(base, unary()) : base;
	}

	private double primary() {
		skip();
		if (eat('(')) {
			double v = sum();
			expect(')');
			return v;
		}
		if (pos >= text.length()) throw error("unexpected end of expression");
		char c = text.charAt(pos);
		if (Character.isDigit(c) || c == '.') {
			int end = numberEnd(text, pos);
			String num = text.substring(pos, end);
			// pos moves past the number before it is parsed, so a "bad number" error reports the
			// position after it. "1.2.3" is taken whole by numberEnd and fails here.
			pos = end;
			try {
				return Double.parseDouble(num);
			} catch (NumberFormatException e) {
				throw error("bad number '" + num + "'");
			}
		}
		if (!Character.isLetter(c) && c != '_') throw error("unexpected '" + c + "'");
		int end = nameEnd(text, pos);
		String name = text.substring(pos, end);
		pos = end;
		if (eat('(')) {
			ArrayList<Double> args = new ArrayList<>();
			if (!eat(')')) {
				// Each argument is a full sum and commas separate them. "f()" gives an empty list,
				// which only random accepts.
				do args.add(sum()); while (eat(','));
				expect(')');
			}
			return function(name, args);
		}
		// containsKey is tested instead of a null from get, so a variable shadows a constant of
		// the same name.
		Double v = variables.containsKey(name) ? variables.get(name) : CONSTANTS.get(name);
		if (v == null) throw error("unknown variable '" + name + "'");
		return v;
	}

	private double function(String _name, ArrayList<Double> _a) {
		int n = _a.size();
		int want = switch (_name) {
			case "random" -> 0;
			case "max", "min", "pow" -> 2;
			default -> 1;
		};
		// The name is checked before the count, so an unknown name is reported as unknown whatever
		// its arguments.
		if (!FUNCTIONS.contains(" " + _name + " ")) throw error("unknown function '" + _name + "'");
		// Example: "max(1)" fails with "max takes 2 argument(s), not 1".
		if (n != want) throw error(_name + " takes " + want + " argument(s), not " + n);
		double x = n > 0 ? _a.get(0) : 0, y = n > 1 ? _a.get(1) : 0;
		return switch (_name) {
			case "abs" -> Math.abs(x);
			case "acos" -> Math.acos(x);
			case "asin" -> Math.asin(x);
			case "atan" -> Math.atan(x);
			case "cbrt" -> Math.cbrt(x);
			case "ceil" -> Math.ceil(x);
			case "cos" -> Math.cos(x);
			case "cosh" -> Math.cosh(x);
			case "exp" -> Math.exp(x);
			case "expm1" -> Math.expm1(x);
			case "floor" -> Math.floor(x);
			case "log" -> Math.log(x);
			case "log10" -> Math.log10(x);
			case "log1p" -> Math.log1p(x);
			case "max" -> Math.max(x, y);
			case "min" -> Math.min(x, y);
			case "pow" -> Math.pow(x, y);
			case "random" -> Math.random();
			// Math.round rounds half up to a long, so round(2.5) is 3, while roundHE(2.5) uses
			// rint's half-even rule and gives 2.
			case "round" -> Math.round(x);
			case "roundHE" -> Math.rint(x);
			case "signum" -> Math.signum(x);
			case "sin" -> Math.sin(x);
			case "sinh" -> Math.sinh(x);
			case "sqrt" -> Math.sqrt(x);
			case "tan" -> Math.tan(x);
			case "tanh" -> Math.tanh(x);
			case "toDegrees" -> Math.toDegrees(x);
			case "toRadians" -> Math.toRadians(x);
			// The FUNCTIONS check above lets only ulp reach this branch.
			default -> Math.ulp(x);
		};
	}

	private static int numberEnd(String _s, int _i) {
		while (_i < _s.length() && (Character.isDigit(_s.charAt(_i)) || _s.charAt(_i) == '.')) _i++;
		// The exponent is taken only when a digit follows the 'e' and its optional sign. For "1e"
		// the number ends at '1', and evaluate then rejects the leftover 'e' as unexpected.
		if (_i < _s.length() && (_s.charAt(_i) == 'e' || _s.charAt(_i) == 'E')) {
			int j = _i + 1;
			if (j < _s.length() && (_s.charAt(j) == '+' || _s.charAt(j) == '-')) j++;
			if (j < _s.length() && Character.isDigit(_s.charAt(j))) {
				_i = j;
				while (_i < _s.length() && Character.isDigit(_s.charAt(_i))) _i++;
			}
		}
		return _i;
	}

	private static int nameEnd(String _s, int _i) {
		while (_i < _s.length() && (Character.isLetterOrDigit(_s.charAt(_i)) || _s.charAt(_i) == '_')) _i++;
		return _i;
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}

	private boolean eat(char _c) {
		skip();
		if (pos < text.length() && text.charAt(pos) == _c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char _c) {
		if (!eat(_c)) throw error("'" + _c + "' expected");
	}

	private IllegalArgumentException error(String _msg) {
		// The position is pos at the moment the error is built, which is where parsing stopped.
		return new IllegalArgumentException(_msg + " at position " + pos);
	}
}
