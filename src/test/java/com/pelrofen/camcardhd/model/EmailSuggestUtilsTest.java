package com.pelrofen.camcardhd.model;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8/J9: once '@' is typed, the e-mail field offers the typed name with common domains. */
@RunWith(RobolectricTestRunner.class)
public class EmailSuggestUtilsTest {

    @Test
    public void suggestionsCompleteTheTypedName() {
        String[] suggestions = EmailSuggestUtils.getSuggestions("ann@");
        assertTrue(Arrays.asList(suggestions).contains("ann@gmail.com"));
        for (String s : suggestions) {
            assertTrue(s, s.startsWith("ann@") && s.length() > 4 && s.indexOf('@', 4) < 0);
        }
    }
}
