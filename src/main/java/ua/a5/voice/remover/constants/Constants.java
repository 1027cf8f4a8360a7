/*
 * Groups the app's preference keys, date formats, activity request codes and file-system strings
 * as static members.
 */
package ua.a5.voice.remover.constants;

import java.text.SimpleDateFormat;

public abstract class Constants {

    /**
     * Application is distributed via GooglePlay.
     */
	public static boolean appOnGPlay = true;

	public static class Prefs {
        public static final String IS_SHUFFLE = "is_shuffle";
        public static final String IS_REPEAT = "is_repeat";
		public static final String LAST_FOLDER = "last_folder";
        public static final String SORT_BY_FIELD_ID = "sort_by_field_id";
        public static final String SORT_ORDER_ASC = "sort_order_asc";
	}

	public static class Format {
		/**
		 * SimpleDateFormat is not thread-safe, so these shared instances must not be used from
		 * several threads at once.
		 */
		public static final SimpleDateFormat ddMMyy_HHmm = new SimpleDateFormat("ddMMyy'_'HHmm");
		public static final SimpleDateFormat mmss = new SimpleDateFormat("mm 'min' ss 'sec'");
		public static final SimpleDateFormat ddMMyyyy_and_HHmmss = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm:ss");
		public static final SimpleDateFormat mm_ss = new SimpleDateFormat("mm:ss");
	}

	public static class Intent {
		/**
		 * Distinct request codes let a returned activity result be matched to the request that
		 * started it.
		 */
		public static final int AC_RESULT_SELECT_FILE = 100;
		public static final int AC_RESULT_SELECTED_DIR = 200;
		public static final String AC_RESULT_PATH  = "ac_result_path";
		public static final String TYPE_AUDIO_STAR = "audio/*";
	}

	public static class FileSystem {
		/**
		 * A relative path with no leading separator and a trailing one, so a file name can be
		 * appended directly.
		 */
		public static final String APP_FILES_DIR = "Android/data/voice_remover/";
        public static final String KK = "kk_";
        public static final String MP3 = ".mp3";
	}

}
