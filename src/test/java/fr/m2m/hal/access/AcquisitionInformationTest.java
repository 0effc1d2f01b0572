/*
 * Checks that AcquisitionInformation derives its PRF and speed limits from the trigger type and
 * looks up a salvo's gates by id. The trigger and gates are dynamic proxies made by stub, whose
 * getters answer from a name-to-value map. info builds the same single-salvo configuration every
 * time and varies only the trigger type and the gates.
 */
package fr.m2m.hal.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.m2m.hal.AcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The acquisition timing budget: 1 salvo of 10 shots, PRF 10 kHz, 2 ms of processing, 1 MB frames. */
class AcquisitionInformationTest {

	/** An instance of the interface answering the named getters with these values. */
	private static <T> T stub(Class<T> type, Map<String, Object> values) {
		// The handler ignores arguments and answers by method name alone. A getter absent from the
		// map returns null, which the proxy turns into a NullPointerException when the return type
		// is primitive.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> values.get(method.getName())));
	}

	private static IAcquisitionInformationEx info(ETriggerType type, IGate... gates) {
		ITrigger trigger = stub(ITrigger.class, Map.of("getType", type, "getTimerFrequency", 100.0, "getCoderStep", 1));
		// The gates become the only row of the gate table, so salvo 0 holds exactly them, and none
		// when no gate is passed.
		return new AcquisitionInformation(2000, 1_000_000, 1, new int[] {10}, new double[] {10000},
				new double[] {2000}, new double[] {1000}, new double[] {100e6}, new IGate[][] {gates}, 100, trigger, 50);
	}

	@Test
	void budgetFollowsTheTrigger() {
		IAcquisitionInformationEx timer = info(ETriggerType.TIMER);
		assertEquals(1000, timer.getPRFOptimum(), 1e-9); // storage-bound: 100 frames/s of 10 shots
		assertEquals(10 / 0.009, timer.getPRFMin(), 1e-6);
		assertEquals(1000, info(ETriggerType.CODER_INPUT_1).getMechanicalSpeedMax(), 1e-9);
		// For a CONTINUE trigger the minimum PRF is expected to be exactly 50, the value of the
		// last constructor argument.
		assertEquals(50, info(ETriggerType.CONTINUE).getPRFMin());
	}

	@Test
	void salvoGivesItsGatesById() {
		IGate gate = stub(IGate.class, Map.of("getId", 3));
		IAcquisitionInformationEx info = info(ETriggerType.CONTINUE, gate);
		assertSame(gate, info.getSalvoAcquisitonInformation(0).getGate(3));
		assertNull(info.getSalvoAcquisitonInformation(0).getGate(4));
	}
}
