/*
 * Renders business cards from templates with native graphics and counts horizontal bands of
 * non-background rows to tell how many text lines were drawn. The first test loads the card.zip
 * asset, expects two templates, and takes the first one's top-left pixel as the paper colour. The
 * second test parses a one-region template inline.
 */
package com.pelrofen.cardrender;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.pelrofen.template.Template;
import com.pelrofen.template.TemplateReader;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The shipped card.zip templates, rendered with a card's fields. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardRendererTest {

    @Test
    public void rendersEachFieldOnTheShippedTemplate() throws Exception {
        // load is expected to report two templates read from the asset.
        assertEquals(2, CardRenderer.load(null, RuntimeEnvironment.getApplication().getAssets().open("card.zip")));
        Template t = (Template) CardRenderer.getTemplates().get(0);
        // The top-left pixel is taken as paper; any other colour counts as ink.
        int paper = t.getBackground().getPixel(0, 0);

        VCardEntry entry = new VCardEntry();
        entry.addNames("Doe", "Jane", null, null, null);
        entry.addNewOrganization(Contacts.Organization.TYPE_WORK, null, "Acme Ltd", null, "Sales Manager", null, true);
        entry.addPhone(Contacts.Phone.TYPE_WORK, "5550100", null, false);
        entry.addEmail(Contacts.Email.TYPE_WORK, "jane@example.com", null, true);
        entry.addPostal(Contacts.StructuredPostal.TYPE_WORK, "1 Main St", null, "Springfield", null, null, null, null, true);
        // Renders with the template of this id, which has to be one of the two just loaded.
        Bitmap card = CardRenderer.renderByName(entry, "uytwjy65dx84gf87hfr3lp6f");

        // name, title, company, phone, e-mail and address: six separate bands of inked rows
        assertEquals(6, inkBands(card, paper));
        // a new card's preview after Jane's: none of her fields come back
        assertEquals(0, inkBands(CardRenderer.render(null, t), paper));
        assertEquals(0, inkBands(CardRenderer.render(new VCardEntry(), t), paper));
    }

    @Test
    public void cutsANameInARegionNarrowerThanThreeLetters() throws Exception {
        // A 20-pixel-wide region with 24-point text. The name must still appear, as a single band,
        // on a card whose untouched pixels are 0xffeeeeee.
        Template t = TemplateReader.parse(new ByteArrayInputStream(("<template id=\"n\" width=\"200\" height=\"100\">"
                + "<region id=\"name\" x=\"10\" y=\"50\" width=\"20\" height=\"30\" fontSize=\"24\" color=\"#000000\">"
                + "<item type=\"Name\"/></region></template>").getBytes()));
        VCardEntry entry = new VCardEntry();
        entry.addNames("Doe", "Jane", null, null, null);
        assertEquals(1, inkBands(CardRenderer.render(entry, t), 0xffeeeeee));
    }

    /**
     * Counts runs of consecutive rows that hold at least one pixel different from paper, with each
     * blank row ending a run. For example, inked rows 3 to 5 and 9 to 10 give 2. The inner loop
     * stops at the first inked pixel.
     */
    private static int inkBands(Bitmap b, int paper) {
        int bands = 0;
        boolean inBand = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean ink = false;
            for (int x = 0; x < b.getWidth() && !ink; x++) {
                ink = b.getPixel(x, y) != paper;
            }
            if (ink && !inBand) bands++;
            inBand = ink;
        }
        return bands;
    }
}
