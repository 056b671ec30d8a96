package com.brilabex.things;

import static org.junit.Assert.assertEquals;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: a property's data change type (and threshold) decides which writes of a running thing
 * raise a DataChange event; an older value only goes to history.
 */
public class PropertyChangeTest {

	/**
	 * Static, so every thing made in this JVM gets a new name.
	 */
	private static int things = 0;
	/**
	 * JUnit makes a new instance for each test, so each test's clock starts at 1,000,000 ms, and
	 * every write is 1 s after the one before.
	 */
	private long time = 1_000_000L;

	@BeforeClass
	public static void platform() throws Exception {
		// The platform must be set up before any Thing is made.
		TemporaryPlatform.start();
	}

	private static Thing runningThing(BaseTypes type, DataChangeType changeType, double threshold) {
		Thing thing = new Thing();
		thing.setName("ChangeTestThing" + (++things));
		PropertyDefinition property = new PropertyDefinition("value", "value of the pump", type);
		property.getAspects().put("dataChangeType", new StringPrimitive(changeType.name()));
		property.getAspects().put("dataChangeThreshold", new NumberPrimitive(threshold));
		thing.getInstanceShape().getPropertyDefinitions().put("value", property);
		// The thing is switched ON directly, with no server; writes to a thing that is not ON
		// raise nothing, as the last test shows.
		thing.changeState(ThingState.ON);
		return thing;
	}

	/** Writes the values in time order; the names of the events each write raised, joined by "+". */
	private List<String> write(Thing thing, IPrimitiveType... values) throws Exception {
		List<String> raised = new ArrayList<>();
		for (IPrimitiveType value : values) {
			time += 1000;
			raised.add(write(thing, value, time));
		}
		return raised;
	}

	private static String write(Thing thing, IPrimitiveType value, long at) throws Exception {
		StringBuilder names = new StringBuilder();
		for (QueuedEvent event : thing.rawSetPropertyVTQ(thing.internalGetProperty("value"),
				new VTQ(value, new DateTime(at), QualityStatus.GOOD), true, true, false)) {
			// Event names are joined in the order returned; an empty string means the write raised
			// nothing.
			names.append(names.length() == 0 ? "" : "+").append(event.getEvent().getEventName());
		}
		return names.toString();
	}

	private static Object current(Thing thing) {
		return thing.internalGetProperty("value").getValue().getValue();
	}

	private static NumberPrimitive n(double value) {
		return new NumberPrimitive(value);
	}

	@Test
	public void valueChangeMeasuredFromTheLastReportedValue() throws Exception {
		Thing thing = runningThing(BaseTypes.NUMBER, DataChangeType.VALUE, 5.0);
		// from the default 0: 10 is a change; 14 is within 5 of 10, 16 is not; 19 and 21 are
		// within 5 of 16 although each moved from the one before
		assertEquals(List.of("DataChange+AnyDataChange", "", "DataChange+AnyDataChange", "", "", "DataChange+AnyDataChange"),
				write(thing, n(10), n(14), n(16), n(19), n(21), n(22)));
		assertEquals(22.0, current(thing));

		// without a threshold every other value is a change, the same value is not
		Thing exact = runningThing(BaseTypes.NUMBER, DataChangeType.VALUE, 0.0);
		assertEquals(List.of("DataChange+AnyDataChange", "", "DataChange+AnyDataChange"), write(exact, n(1), n(1), n(1.5)));
	}

	@Test
	public void alwaysNeverOnAndOff() throws Exception {
		// ALWAYS ignores the threshold: writing 3 and then 3 again raises an event both times.
		assertEquals(List.of("DataChange+AnyDataChange", "DataChange+AnyDataChange"),
				write(runningThing(BaseTypes.NUMBER, DataChangeType.ALWAYS, 5.0), n(3), n(3)));
		// NEVER raises nothing, even for a jump from 3 to 30.
		assertEquals(List.of("", ""), write(runningThing(BaseTypes.NUMBER, DataChangeType.NEVER, 0.0), n(3), n(30)));
		BooleanPrimitive on = new BooleanPrimitive(true);
		BooleanPrimitive off = new BooleanPrimitive(false);
		// ON raises only on writes of true, and OFF only on writes of false.
		assertEquals(List.of("DataChange+AnyDataChange", "", "DataChange+AnyDataChange"),
				write(runningThing(BaseTypes.BOOLEAN, DataChangeType.ON, 0.0), on, off, on));
		assertEquals(List.of("", "DataChange+AnyDataChange", ""),
				write(runningThing(BaseTypes.BOOLEAN, DataChangeType.OFF, 0.0), on, off, on));
	}

	@Test
	public void olderOrStoppedWritesRaiseNoChange() throws Exception {
		Thing thing = runningThing(BaseTypes.NUMBER, DataChangeType.ALWAYS, 0.0);
		write(thing, n(7));
		// an older value is logged to history and does not replace the current one
		assertEquals("HistoricalDataLogged", write(thing, n(99), time - 500));
		assertEquals(7.0, current(thing));

		// a stopped thing takes the value silently
		thing.changeState(ThingState.OFF);
		assertEquals(List.of(""), write(thing, n(8)));
		assertEquals(8.0, current(thing));
	}
}
