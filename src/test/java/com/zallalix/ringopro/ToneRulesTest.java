/*
 * Tests Utils conversions between the picker and stored forms of silence and default tones, tone
 * titles, and ToneImporter's mime type by file name. Silence is null on the picker side and an
 * empty uri when stored.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToneRulesTest {
	Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void silenceAndDefaultsConvertBetweenPickerAndStoredForms() {
		// Null becomes the stored empty uri and MakeSilentUriAbstract turns it back into null; a
		// real tone passes both ways as the same instance.
		Uri stored = Utils.MakeSilentUriConcrete(null);
		assertEquals("", stored.toString());
		assertEquals(stored, Utils.getSilentToneUri());
		assertTrue(Utils.uriForSilence(mContext, stored.toString()));
		assertNull(Utils.MakeSilentUriAbstract(stored));
		Uri tone = Uri.parse("content://media/external/audio/media/7");
		assertSame(tone, Utils.MakeSilentUriConcrete(tone));
		assertSame(tone, Utils.MakeSilentUriAbstract(tone));

		Uri defaultSms = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(Utils.isDefaultRingtone(defaultSms));
		assertTrue(Utils.uriForDefault(Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE).toString()));
		assertFalse(Utils.isDefaultRingtone(null));
		assertFalse(Utils.isDefaultRingtone(tone));
		// The query part is dropped: ".../media/7?title=Bells" gives ".../media/7".
		assertEquals(tone.toString(), Utils.normaliseDefaultRingtoneUriString(Uri.parse(tone + "?title=Bells")));
	}

	@Test
	public void titlesNameSilenceDefaultsAndUnknownTones() {
		assertEquals("Silent", Utils.titleForRingtone(mContext, null, false, false));
		assertEquals("Silent", Utils.titleForRingtone(mContext, Uri.parse(""), false, false));
		// A null uri is read by type: for a ringtone it means the default, for a notification it
		// means silence.
		assertEquals("Default Ringtone", Utils.titleForRingtoneUri(mContext, null, RingtoneManager.TYPE_RINGTONE, false));
		assertEquals("Silent", Utils.titleForRingtoneUri(mContext, null, RingtoneManager.TYPE_NOTIFICATION, false));
		assertEquals("Default SMS Tone", Utils.titleForRingtoneUri(mContext,
				Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION), RingtoneManager.TYPE_NOTIFICATION, false));
		// An id with no media row is titled "Unknown".
		assertEquals("Unknown", Utils.titleForRingtone(mContext, Uri.parse("content://media/external/audio/media/99"), false, false));
	}

	@Test
	public void toneShopLinksAreTonesOnlyByTheirFileType() {
		// The extension is matched without regard to case; a name without a known extension, a
		// bare "mp3" without a dot, or null all give "".
		assertEquals("audio/mpeg", ToneImporter.mimeTypeForFile("bells.MP3"));
		assertEquals("audio/ogg", ToneImporter.mimeTypeForFile("chime.ogg"));
		assertEquals("", ToneImporter.mimeTypeForFile("android.php"));
		assertEquals("", ToneImporter.mimeTypeForFile("mp3"));
		assertEquals("", ToneImporter.mimeTypeForFile(null));
	}
}
