/*
 * Tree of string filters. A leaf holds a compiled regular expression, or a glob translated into
 * one. An inner node combines its children with AND, NAND, OR or NOR. Callers build a tree by
 * creating inner nodes with a LogicType and attaching nodes through addFilter. matches then
 * evaluates the tree recursively, stopping early, and toString renders it as text. A leaf is
 * recognised by its null children list. An inner node with no children makes both matches and
 * toString throw.
 */
package plugins.units.file;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class FilterNode {

	enum LogicType {
		AND, NAND, OR, NOR
	};

	enum FilterType {
		REGEX, GLOB
	};

	/**
	 * Null for leaves and non-null for inner nodes; logic is set only on inner nodes, pattern and
	 * stringValue only on leaves.
	 */
	private final List<FilterNode> children;
	private final LogicType logic;
	private final Pattern pattern;
	private final boolean inverted;
	private final String stringValue;

	FilterNode(LogicType _logic) {
		logic = _logic;
		children = new ArrayList<>();
		pattern = null;
		inverted = false;
		stringValue = null;
	}

	/**
	 * Builds a leaf. A bad expression surfaces as PatternSyntaxException. For example, GLOB,
	 * inverted, "*.txt" renders as globnot("*.txt").
	 */
	FilterNode(FilterType _type, boolean _inverted, String _expression)
			throws PatternSyntaxException {
		logic = null;
		children = null;
		inverted = _inverted;
		String s = null;
		Pattern p = null;
		switch (_type) {
		case REGEX:
			p = Pattern.compile(_expression);
			s = _inverted ? "regexnot" : "regex";
			break;
		case GLOB:
			p = globToRegexPattern(_expression);
			s = _inverted ? "globnot" : "glob";
			break;
		}
		pattern = p;
		stringValue = s + "(\"" + _expression + "\")";
	}

	/**
	 * The parserMode stack holds "--" at top level, "[]" inside brackets and "{}" inside braces.
	 * Its top decides which escapes count and whether ], - and , are special. Ordinary characters
	 * are quoted one at a time. For example, "*.{a,b}" becomes .* + quote(".") + (?:(?: +
	 * quote("a") + )|(?: + quote("b") + )).
	 */
	private static Pattern globToRegexPattern(String _glob) throws PatternSyntaxException {
		Deque<String> parserMode = new ArrayDeque<>();
		parserMode.push("--");
		int globLength = _glob.length();
		int index = 0;
		StringBuilder t = new StringBuilder();
		while (index < globLength) {
			char c = _glob.charAt(index++);
			// A trailing backslash becomes a literal backslash. An escape of a character special
			// in the current mode consumes both characters and quotes the second. Otherwise only a
			// literal backslash is emitted, and the next character is read on the next pass.
			if (c == '\\') {
				if (index == globLength) {
					t.append(Pattern.quote("\\"));
				} else {
					c = _glob.charAt(index);
					String s = c + "";
					if (("--".equals(parserMode.peek()) && "\\[]{}?*".contains(s)) ||
							("[]".equals(parserMode.peek()) && "\\[]{}?*!-".contains(s)) ||
							("{}".equals(parserMode.peek()) && "\\[]{}?*,".contains(s))) {
						index++;
						t.append(Pattern.quote(s));
					} else {
						t.append(Pattern.quote("\\"));
					}
				}
			} else if (c == '*') {
				t.append(".*");
			} else if (c == '?') {
				t.append('.');
			} else if (c == '[') {
				t.append('[');
				parserMode.push("[]");
				// "[!" opens a negated class, emitted as "[^".
				if (index < globLength && _glob.charAt(index) == '!') {
					index++;
					t.append('^');
				}
			} else if (c == ']' && "[]".equals(parserMode.peek())) {
				t.append(']');
				parserMode.pop();
			} else if (c == '-' && "[]".equals(parserMode.peek())) {
				t.append('-');
			} else if (c == '{') {
				// Braces become a non-capturing group of non-capturing alternatives, split at each
				// top-level comma.
				t.append("(?:(?:");
				parserMode.push("{}");
			} else if (c == '}' && "{}".equals(parserMode.peek())) {
				t.append("))");
				parserMode.pop();
			} else if (c == ',' && "{}".equals(parserMode.peek())) {
				t.append(")|(?:");
			} else {
				t.append(Pattern.quote(c + ""));
			}
		}
		// Checked only after the whole glob is read, so an unclosed [ or { at the top of the stack
		// rejects the glob.
		if ("[]".equals(parserMode.peek())) {
			throw new PatternSyntaxException("Cannot find matching closing square bracket ] in GLOB expression",
					_glob, -1);
		}
		if ("{}".equals(parserMode.peek())) {
			throw new PatternSyntaxException("Cannot find matching closing curly brace } in GLOB expression", _glob, -1);
		}
		return Pattern.compile(t.toString());
	}

	public void addFilter(FilterNode _child) {
		children.add(_child);
	}

	public boolean matches(String _string) {
		if (children == null) { // leaf
			// A leaf needs a full match, not a substring match. Comparing with inverted flips the
			// result for "not" leaves.
			return pattern.matcher(_string).matches() != inverted;
		} else {
			if (children.isEmpty()) {
				throw new RuntimeException("FilterNode object is a non-leaf node without any children");
			}
			switch (logic) {
			case AND:
				for (FilterNode n : children) {
					if (!n.matches(_string)) {
						return false;
					}
				}
				return true;
			// NAND is true as soon as one child fails, and NOR is false as soon as one child
			// matches.
			case NAND:
				for (FilterNode n : children) {
					if (!n.matches(_string)) {
						return true;
					}
				}
				return false;
			case OR:
				for (FilterNode n : children) {
					if (n.matches(_string)) {
						return true;
					}
				}
				return false;
			case NOR:
				for (FilterNode n : children) {
					if (n.matches(_string)) {
						return false;
					}
				}
				return true;
			default:
				return false;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (children == null) { // leaf
			s.append(stringValue);
		} else {
			if (children.isEmpty()) {
				throw new RuntimeException("FilterNode object is a non-leaf node without any children");
			}
			String delimiter = null;
			switch (logic) {
			case AND:
				delimiter = " AND ";
				break;
			case NAND:
				s.append("NOT ");
				delimiter = " AND ";
				break;
			case OR:
				delimiter = " OR ";
				break;
			case NOR:
				s.append("NOT ");
				delimiter = " OR ";
				break;
			}
			// Braces appear only around two or more children. For example, NAND over glob("*.txt")
			// and regex("a.*") prints NOT {glob("*.txt") AND regex("a.*")}.
			int n = children.size();
			if (n > 1) {
				s.append("{");
			}
			for (int i = 0; i < n - 1; i++) {
				s.append(children.get(i));
				s.append(delimiter);
			}
			s.append(children.get(n - 1));
			if (n > 1) {
				s.append("}");
			}
		}
		return s.toString();
	}

}
