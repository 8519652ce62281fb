package plugins.units.math;

import host.Harness;
import org.junit.jupiter.api.Test;
import plugins.units.math.mathexpr.MathEval;
import plugins.units.math.mathexpr.MathExpressionUnit;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MathUnitsTest {
	private static Object run(Class<?> _unit, String _out, String... _inputs) throws Exception {
		return Harness.start(_unit, _inputs).execute().value(_out);
	}

	@Test
	void accumulatorAddsOnEachRunAndResets() throws Throwable {
		Harness h = Harness.start(AccumulatorUnit.class, "vali=10", "_add=2.5").execute().execute();
		assertEquals(15.0, h.value("valo"));
		assertEquals(10.0, h.call("rese").value("valo"));
	}

	@Test
	void bitwiseOperations() throws Exception {
		assertEquals(8L, run(BitwiseOperationUnit.class, "rslt", "ope1=12", "cond=AND", "ope2=10"));
		assertEquals(15L, run(BitwiseOperationUnit.class, "rslt", "ope1=-1", "cond=Logical Shift Right", "ope2=60"));
	}

	@Test
	void booleanLogic() throws Exception {
		assertEquals(true, run(BooleanLogicUnit.class, "rslt", "ope1=false", "oper=NOR", "ope2=false"));
	}

	@Test
	void counterClampsToTargetAndRepeats() throws Exception {
		Harness h = Harness.start(CounterUnit.class, "sval=0", "tval=10", "incr=3", "repe=true");
		for (int i = 0; i < 3; i++) h.execute();
		assertEquals(9.0, h.value("cval"));
		assertEquals(10.0, h.execute().value("cval"));
		assertEquals(true, h.value("comp"));
		assertEquals(1, h.value("reps"));
		assertEquals(0.0, h.execute().value("cval"));
		assertEquals(3.0, h.execute().value("cval"));
	}

	@Test
	void counterWithoutRepeatStopsAtTarget() throws Exception {
		Harness h = Harness.start(CounterUnit.class, "sval=0", "tval=10", "incr=3", "decr=1");
		assertEquals(2.0, h.execute().value("cval"));
		for (int i = 0; i < 6; i++) h.execute();
		assertEquals(10.0, h.value("cval"));
		assertEquals(1, h.value("reps"));
	}

	@Test
	void calculationFailsOnInfiniteResult() throws Exception {
		assertEquals(1024.0, run(NumericalCalculationUnit.class, "rslt", "ope1=2", "oper=Pow", "ope2=10"));
		Harness h = Harness.start(NumericalCalculationUnit.class, "ope1=1", "oper=/", "ope2=0").execute();
		assertTrue(h.printed().contains("trigger f41l (Fail)"));
	}

	@Test
	void conditionUsesThreshold() throws Exception {
		assertEquals(true, run(NumericalConditionUnitNew2.class, "rslt", "ope1=10.3", "cond=Equal", "ope2=10", "thrs=0.5"));
		assertEquals(false, run(NumericalConditionUnitNew2.class, "rslt", "ope1=11", "cond=Equal", "ope2=10", "thrs=0.5"));
	}

	@Test
	void percentageIsClamped() throws Exception {
		assertEquals(25.0, run(PercentageUnit.class, "perc", "lowr=10", "uppr=30", "valu=15"));
		assertEquals(100.0, run(PercentageUnit.class, "perc", "lowr=10", "uppr=30", "valu=40"));
	}

	@Test
	void randomStaysWithinBounds() throws Exception {
		double v = (Double) run(RandomUnit.class, "valu", "cons=true", "lowe=5", "uppe=8");
		assertTrue(v >= 5 && v < 8);
	}

	@Test
	void roundGivesRoundFloorCeil() throws Exception {
		Harness h = Harness.start(RoundUnit.class, "ival=-2.5").execute();
		assertEquals(List.of(-2.0, -3.0, -2.0), List.of(h.value("oval"), h.value("floo"), h.value("ceil")));
	}

	@Test
	void expressionGetsOneInputPerVariable() throws Exception {
		Harness h = Harness.start(MathExpressionUnit.class, "expr=a*2 + b^2", "=3", "\u0001=4").execute();
		assertEquals(22.0, h.value("rslt"));
		h.printed();
		h.set("expr", "1/(").execute();
		assertEquals(0.0, h.value("rslt"));
		assertTrue(!h.printed().contains("trigger"));
	}

	@Test
	void evaluatorPrecedence() {
		MathEval m = new MathEval();
		assertEquals(14.0, m.evaluate("2 + 3 * 4"));
		assertEquals(20.0, m.evaluate("(2 + 3) * 4"));
		assertEquals(512.0, m.evaluate("2^3^2"));
		assertEquals(-4.0, m.evaluate("-2^2"));
		assertEquals(0.25, m.evaluate("2^-2"));
		assertEquals(3.0, m.evaluate("10 - 4 - 3 % 2 * 3"));
		assertEquals(1.5e3, m.evaluate("1.5e3"));
	}

	@Test
	void evaluatorFunctionsAndConstants() {
		MathEval m = new MathEval();
		assertEquals(Math.PI + Math.E, m.evaluate("PI + E"), 1e-12);
		assertEquals(5.0, m.evaluate("max(abs(-5), min(2, 3))"));
		assertEquals(2.0, m.evaluate("roundHE(2.5)"));
		assertEquals(3.0, m.evaluate("round(2.5)"));
		assertEquals(180.0, m.evaluate("toDegrees(PI)"), 1e-12);
		assertEquals(1.0, m.evaluate("log10(10) * sqrt(cos(0))"));
		double r = m.evaluate("random()");
		assertTrue(r >= 0 && r < 1);
		assertThrows(IllegalArgumentException.class, () -> m.evaluate("nope(1)"));
		assertThrows(IllegalArgumentException.class, () -> m.evaluate("max(1)"));
	}

	@Test
	void evaluatorVariables() {
		MathEval m = new MathEval();
		assertEquals(List.of("x", "y1"), m.getVariablesWithin("sin(x) + 2e3*y1 - PI + x"));
		assertThrows(IllegalArgumentException.class, () -> m.evaluate("x + 1"));
		m.setVariable("x", 4);
		assertEquals(5.0, m.evaluate("x + 1"));
		m.clear();
		assertThrows(IllegalArgumentException.class, () -> m.evaluate("x"));
	}
}
