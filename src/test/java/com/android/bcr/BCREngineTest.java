package com.android.bcr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BCREngineTest {

	private static BCREngine engine() {
		if (!BCREngine.isBcrLoad()) {
			// A folder without the library gives no engine instead of failing.
			BCREngine.setLibPath(new File("target").getAbsolutePath());
			assertNull(BCREngine.getInstance());
		}
		NativeLibDir.use();
		return BCREngine.getInstance();
	}

	/** The parsed items by type id; a type met twice keeps its last text. */
	private static Map<Integer, ContactItem> byType(ArrayList items) {
		Map<Integer, ContactItem> map = new HashMap<>();
		for (Object o : items) {
			map.put((int) ((ContactItem) o).getDefaultId(), (ContactItem) o);
		}
		return map;
	}

	@Test
	public void recognisesDrawnCard() throws Exception {
		Bitmap card = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(card);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(48);
		canvas.drawText("John Smith", 60, 110, paint);
		canvas.drawText("john.smith@example.com", 60, 250, paint);
		canvas.drawText("Tel: +1 555 0100", 60, 390, paint);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		card.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		File tmp = File.createTempFile("card", ".jpg");
		tmp.delete();

		BCREngine engine = engine();
		List<Integer> progress = new ArrayList<>();
		engine.setOnOcrListener(p -> progress.add(p));
		assertTrue(engine.recognizeBusinessCard(jpeg.toByteArray(), tmp.getPath()));
		assertTrue(tmp.length() > 0);
		assertEquals(10, (int) progress.get(progress.size() - 1));

		Map<Integer, ContactItem> items = byType(engine.parseBcrResults());
		assertEquals("John Smith", items.get(0).getContent());
		assertEquals("John", items.get(1).getContent());
		assertEquals("Smith", items.get(2).getContent());
		assertEquals("john.smith@example.com", items.get(7).getContent());
		assertEquals("+1 555 0100", items.get(3).getContent());
		// corners with y counted from the bottom: the name line lies above the e-mail line
		assertTrue(items.get(0).getBounds()[1] > items.get(7).getBounds()[1]);
	}

	@Test
	public void signatureLinesGetTypesByRules() {
		BCREngine engine = engine();
		assertTrue(engine.recogSignature("JANE DOE\nSales Manager\nAcme Widgets Inc.\n"
				+ "Tel: 555-123-4567\nFax: 555-123-4568\nMobile: 555-987-6543\n"
				+ "www.acme.com\n12 Main Street, Springfield\n62704\nSee you soon"));
		ArrayList list = engine.parseBcrResults();
		Map<Integer, ContactItem> items = byType(list);
		assertEquals("JANE DOE", items.get(0).getContent());
		assertEquals("Jane", items.get(1).getContent());
		assertEquals("Doe", items.get(2).getContent());
		assertEquals("Sales Manager", items.get(9).getContent());
		assertEquals("Acme Widgets Inc.", items.get(10).getContent());
		assertEquals("555-123-4567", items.get(3).getContent());
		assertEquals("555-123-4568", items.get(5).getContent());
		assertEquals("555-987-6543", items.get(6).getContent());
		assertEquals("www.acme.com", items.get(8).getContent());
		assertEquals("See you soon", items.get(13).getContent());
		// the postcode line goes with the address before it
		AddressContactItem address = (AddressContactItem) items.get(11);
		assertEquals("62704", address.postCodeItem.getContent());
		assertEquals(null, items.get(12));
	}

	@Test
	public void parseAddressSplitsFiveParts() {
		engine();
		assertArrayEquals(new String[] { "USA", "IL", "Springfield", "62704", "12 Main Street" },
				BCREngine.ParseAddress("12 Main Street, Springfield, IL 62704, USA"));
		assertArrayEquals(new String[] { "", "", "Boston", "", "1 Elm Road" },
				BCREngine.ParseAddress("1 Elm Road, Boston"));
	}
}
