/*
 * Records the shared scene from GcTest with VgGc in text and in binary form, replays each
 * recording with VgInterpreter onto a TextGc, and requires no error and the same trace as drawing
 * the scene straight onto a TextGc.
 */
package com.lanvebex.elorn.vg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.ngc.GcTest;
import com.lanvebex.elorn.ngc.impl.TextGc;

class VgTest {

	@Test
	void recordingReplaysTheSameCallsInTextAndBinaryForm() {
		StringBuilder direct = new StringBuilder();
		GcTest.scene(new TextGc(direct));

		StringBuilder text = new StringBuilder();
		GcTest.scene(new VgGc(text));
		StringBuilder fromText = new StringBuilder();
		VgInterpreter interpreter = new VgInterpreter(new TextGc(fromText));
		interpreter.display(text.toString());
		assertNull(interpreter.getError());
		// Equal traces show that every call and argument in the scene survives the text recording
		// unchanged.
		assertEquals(direct.toString(), fromText.toString());

		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		GcTest.scene(new VgGc(binary));
		StringBuilder fromBinary = new StringBuilder();
		interpreter = new VgInterpreter(new TextGc(fromBinary));
		interpreter.display(new DataInputStream(new ByteArrayInputStream(binary.toByteArray())));
		assertNull(interpreter.getError());
		// The binary recording must replay to the same trace as well.
		assertEquals(direct.toString(), fromBinary.toString());
	}
}
