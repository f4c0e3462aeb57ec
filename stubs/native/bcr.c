/*
 * Stand-in for libscr-bcr.so, the native OCR engine behind com.android.bcr.BCREngine, which
 * cannot be had. Recognition hands on to Tesseract (English); each text line then gets a field
 * type by plain rules. There is no pinyin table and no serial check. The build makes this into
 * target/native/libscr-bcr.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <tesseract/capi.h>
#include <leptonica/allheaders.h>

/* result codes, as in BCREngine */
#define OCR_RESULT_OK 1
#define OCR_ERR_GENERAL_ERROR -1
#define OCR_ERR_NOT_RECOGNIZABLE -6
#define OCR_ERR_USER_CANCELED -10

/* type ids the Java side reads */
#define T_NAME 0
#define T_FIRST 1
#define T_LAST 2
#define T_WORK_TEL 3
#define T_HOME_TEL 4
#define T_FAX 5
#define T_MOBILE 6
#define T_EMAIL 7
#define T_WEB 8
#define T_TITLE 9
#define T_COMPANY 10
#define T_ADDRESS 11
#define T_POSTCODE 12
#define T_NOTE 13

#define MAX_LINES 32 /* BCR_RESULT holds 32 lines */
#define MAX_TEXT 512

typedef struct {
	char text[MAX_TEXT];
	int type;
	int left, top, right, bottom;
} Line;

typedef struct {
	Line line[MAX_LINES];
	int count;
	int has_name;
} Lines;

/* what the progress and cancel functions of a recognition need */
typedef struct {
	JNIEnv *env;
	jobject obj;	/* the engine, or NULL for the static callback */
	jclass cls;
	jmethodID mid;
	pthread_t thread;
	int level;
	int canceled;
} Progress;

static TessBaseAPI *api;
static volatile int suspended;
static char *page_text;		/* the lines of the last page region */

/* ---- text rules ---- */

static const char *TITLE_WORDS[] = { "manager", "director", "engineer", "president", "officer",
	"ceo", "cto", "cfo", "coo", "vp", "founder", "consultant", "designer", "developer",
	"executive", "assistant", "partner", "chief", "head", "lead", "analyst", "architect",
	"specialist", "representative", "secretary", "chairman", "professor", "supervisor",
	"accountant", "editor", NULL };
static const char *COMPANY_WORDS[] = { "inc", "ltd", "llc", "corp", "corporation", "co",
	"company", "gmbh", "group", "limited", "plc", "ag", "technologies", "technology",
	"solutions", "systems", "bank", "university", "studio", "labs", NULL };
static const char *ADDRESS_WORDS[] = { "street", "st", "road", "rd", "avenue", "ave", "blvd",
	"boulevard", "lane", "ln", "drive", "dr", "way", "suite", "floor", "building", "plaza",
	"square", "highway", "court", "place", "box", NULL };

static void trim(char *s) {
	size_t n = strlen(s), i = 0;
	while (n > 0 && isspace((unsigned char) s[n - 1])) s[--n] = 0;
	while (isspace((unsigned char) s[i])) i++;
	memmove(s, s + i, n - i + 1);
}

/* true when a word of the line (letters and digits between other characters) is in words */
static int has_word(const char *s, const char **words) {
	char w[64];
	while (*s) {
		int n = 0;
		while (*s && !isalnum((unsigned char) *s)) s++;
		while (*s && isalnum((unsigned char) *s)) {
			if (n < 63) w[n++] = tolower((unsigned char) *s);
			s++;
		}
		w[n] = 0;
		for (int i = 0; n > 0 && words[i]; i++) {
			if (strcmp(w, words[i]) == 0) return 1;
		}
	}
	return 0;
}

static int count_digits(const char *s) {
	int n = 0;
	for (; *s; s++) if (isdigit((unsigned char) *s)) n++;
	return n;
}

/* copies the blank-separated word that holds c (as a substring) into out, without a label */
static int word_with(const char *s, const char *c, char *out) {
	const char *p = strcasestr(s, c);
	if (!p) return 0;
	const char *b = p, *e = p;
	while (b > s && !isspace((unsigned char) b[-1]) && b[-1] != ':') b--;
	while (*e && !isspace((unsigned char) *e)) e++;
	snprintf(out, MAX_TEXT, "%.*s", (int) (e - b), b);
	return 1;
}

/* a phone line: an optional label, then 7 digits or more with only blanks and + - ( ) . / */
static int phone_type(const char *s, char *out) {
	const char *p = s;
	while (*p && !isdigit((unsigned char) *p) && *p != '+' && *p != '(') p++;
	if (count_digits(p) < 7) return -1;
	for (const char *q = p; *q; q++) {
		if (!isdigit((unsigned char) *q) && !strchr(" +-().,/", *q)) return -1;
	}
	char label[MAX_TEXT];
	snprintf(label, sizeof label, "%.*s", (int) (p - s), s);
	for (char *q = label; *q; q++) *q = tolower((unsigned char) *q);
	strcpy(out, p);
	trim(out);
	if (strstr(label, "fax") || (label[0] == 'f' && !isalpha((unsigned char) label[1]))) {
		return T_FAX;
	}
	if (strstr(label, "mob") || strstr(label, "cell")
			|| (label[0] == 'm' && !isalpha((unsigned char) label[1]))) {
		return T_MOBILE;
	}
	if (strstr(label, "home") || (label[0] == 'h' && !isalpha((unsigned char) label[1]))) {
		return T_HOME_TEL;
	}
	return T_WORK_TEL;
}

/* the length of a postcode at q: 4 to 6 digits, or 5 digits, a dash and 4 digits; else 0 */
static int postcode_len(const char *q) {
	int d = 0;
	while (isdigit((unsigned char) q[d])) d++;
	if (d == 5 && q[5] == '-') {
		int e = 0;
		while (isdigit((unsigned char) q[6 + e])) e++;
		if (e == 4) return 10;
	}
	return d >= 4 && d <= 6 ? d : 0;
}

/* a postcode line: a postcode alone, or after a label ending in ':' ("ZIP: 62704") */
static int is_postcode(const char *s, char *out) {
	const char *p = strchr(s, ':');
	p = p ? p + 1 : s;
	while (*p == ' ') p++;
	int n = postcode_len(p);
	if (!n || p[n]) return 0;
	strcpy(out, p);
	return 1;
}

/* a name: two to four words of letters (and . - '), each starting with a capital */
static int is_name(const char *s) {
	int words = 0, start = 1;
	for (; *s; s++) {
		unsigned char c = *s;
		if (c == ' ') {
			start = 1;
		} else if (start) {
			if (!isupper(c)) return 0;
			words++;
			start = 0;
		} else if (!isalpha(c) && !strchr(".-'", c)) {
			return 0;
		}
	}
	return words >= 2 && words <= 4;
}

static void add(Lines *ls, const char *text, int type, const int *box) {
	if (ls->count >= MAX_LINES) return;
	Line *l = &ls->line[ls->count++];
	snprintf(l->text, MAX_TEXT, "%s", text);
	l->type = type;
	l->left = box[0];
	l->top = box[1];
	l->right = box[2];
	l->bottom = box[3];
}

/* gives one text line its type; a name gives three entries: whole, first name, last name */
static void classify(Lines *ls, const char *raw, const int *box) {
	char s[MAX_TEXT], out[MAX_TEXT];
	snprintf(s, sizeof s, "%s", raw);
	trim(s);
	if (!*s) return;
	const char *colon = strchr(s, ':');
	const char *rest = colon ? colon + 1 : s;
	int type;
	if (strchr(s, '@') && word_with(s, "@", out)) {
		add(ls, out, T_EMAIL, box);
	} else if (word_with(s, "www.", out) || word_with(s, "http", out)) {
		add(ls, out, T_WEB, box);
	} else if ((type = phone_type(s, out)) >= 0) {
		add(ls, out, type, box);
	} else if (is_postcode(s, out)) {
		add(ls, out, T_POSTCODE, box);
	} else if ((count_digits(s) > 0 && has_word(s, ADDRESS_WORDS))
			|| (colon && strncasecmp(s, "add", 3) == 0)) {
		snprintf(out, sizeof out, "%s", colon && strncasecmp(s, "add", 3) == 0 ? rest : s);
		trim(out);
		add(ls, out, T_ADDRESS, box);
	} else if (has_word(s, TITLE_WORDS)) {
		add(ls, s, T_TITLE, box);
	} else if (has_word(s, COMPANY_WORDS)) {
		add(ls, s, T_COMPANY, box);
	} else if (!ls->has_name && is_name(s) && ls->count + 3 <= MAX_LINES) {
		ls->has_name = 1;
		add(ls, s, T_NAME, box);
		const char *last = strrchr(s, ' ');
		snprintf(out, sizeof out, "%.*s", (int) (last - s), s);
		add(ls, out, T_FIRST, box);
		add(ls, last + 1, T_LAST, box);
	} else {
		add(ls, s, T_NOTE, box);
	}
}

/* ---- Java side ---- */

static void set_int(JNIEnv *env, jobject o, const char *name, int v) {
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

/*
 * Fills BCR_RESULT and the arrays passed with it. The card bound has 8 ints per line: the
 * corners bottom-left, top-left, bottom-right, top-right, with y counted from the bottom of the
 * image (height - y); -1 ends the list.
 */
static void fill(JNIEnv *env, const Lines *ls, int height, int rotation, jobject result,
		jobjectArray pos, jobjectArray items, jobjectArray texts) {
	jclass rc = (*env)->GetObjectClass(env, result);
	jintArray types = (*env)->GetObjectField(env, result,
			(*env)->GetFieldID(env, rc, "pLineType", "[I"));
	jintArray bound = (*env)->GetObjectField(env, result,
			(*env)->GetFieldID(env, rc, "pCardBound", "[I"));
	for (int i = 0; i < ls->count; i++) {
		const Line *l = &ls->line[i];
		jint t = l->type;
		(*env)->SetIntArrayRegion(env, types, i, 1, &t);
		jint b[8] = { l->left, height - l->bottom, l->left, height - l->top,
				l->right, height - l->bottom, l->right, height - l->top };
		(*env)->SetIntArrayRegion(env, bound, i * 8, 8, b);

		jobject box = (*env)->GetObjectArrayElement(env, pos, i);
		set_int(env, box, "left", l->left);
		set_int(env, box, "top", l->top);
		set_int(env, box, "width", l->right - l->left);
		set_int(env, box, "height", l->bottom - l->top);

		jobject item = (*env)->GetObjectArrayElement(env, items, i);
		jclass ic = (*env)->GetObjectClass(env, item);
		jbyteArray ids = (*env)->NewByteArray(env, 1);
		jbyte id = (jbyte) l->type;
		(*env)->SetByteArrayRegion(env, ids, 0, 1, &id);
		(*env)->SetByteField(env, item, (*env)->GetFieldID(env, ic, "itemCount", "B"), 1);
		(*env)->SetObjectField(env, item, (*env)->GetFieldID(env, ic, "itemList", "[B"), ids);

		(*env)->SetObjectArrayElement(env, texts, i, (*env)->NewStringUTF(env, l->text));
		(*env)->DeleteLocalRef(env, box);
		(*env)->DeleteLocalRef(env, item);
		(*env)->DeleteLocalRef(env, ic);
		(*env)->DeleteLocalRef(env, ids);
	}
	jint end = -1;
	(*env)->SetIntArrayRegion(env, bound, ls->count * 8, 1, &end);
	set_int(env, result, "nLineNum", ls->count);
	set_int(env, result, "nCardRotation", rotation);
}

/* calls the progress callback with steps 0 to 10; a false answer cancels */
static void report(Progress *p, int level) {
	if (level == p->level || !pthread_equal(p->thread, pthread_self())) return;
	p->level = level;
	jboolean go = p->obj
			? (*p->env)->CallBooleanMethod(p->env, p->obj, p->mid, level)
			: (*p->env)->CallStaticBooleanMethod(p->env, p->cls, p->mid, level);
	if (!go) p->canceled = 1;
}

static bool on_progress(ETEXT_DESC *monitor, int left, int right, int top, int bottom) {
	report(TessMonitorGetCancelThis(monitor), TessMonitorGetProgress(monitor) / 10);
	return true;
}

static bool on_cancel(void *ctx, int words) {
	Progress *p = ctx;
	while (suspended && !p->canceled) usleep(50000);
	return p->canceled;
}

/* recognises pix (in the given rectangle when w > 0); returns 0, or an error code */
static int run(Progress *p, PIX *pix, int left, int top, int w, int h) {
	if (!api || !pix) return OCR_ERR_GENERAL_ERROR;
	report(p, 0);
	TessBaseAPISetImage2(api, pix);
	if (w > 0 && h > 0) TessBaseAPISetRectangle(api, left, top, w, h);
	ETEXT_DESC *monitor = TessMonitorCreate();
	TessMonitorSetCancelThis(monitor, p);
	TessMonitorSetCancelFunc(monitor, on_cancel);
	TessMonitorSetProgressFunc(monitor, on_progress);
	int r = TessBaseAPIRecognize(api, monitor);
	TessMonitorDelete(monitor);
	if (p->canceled) return OCR_ERR_USER_CANCELED;
	if (r != 0) return OCR_ERR_GENERAL_ERROR;
	report(p, 10);
	return p->canceled ? OCR_ERR_USER_CANCELED : 0;
}

/* reports to thiz's showOcrProgress, or with by_class to the static showRecognizingProgress */
static void init_progress(Progress *p, JNIEnv *env, jobject thiz, int by_class) {
	memset(p, 0, sizeof *p);
	p->env = env;
	p->obj = by_class ? NULL : thiz;
	p->cls = (*env)->GetObjectClass(env, thiz);
	p->mid = by_class
		? (*env)->GetStaticMethodID(env, p->cls, "showRecognizingProgress", "(I)Z")
		: (*env)->GetMethodID(env, p->cls, "showOcrProgress", "(I)Z");
	p->thread = pthread_self();
	p->level = -1;
}

/* recognises a card image and fills the result with its typed lines */
static int recognize_card(JNIEnv *env, jobject thiz, PIX *pix, jobject result, jobjectArray pos,
		jobjectArray items, jobjectArray texts) {
	Progress p;
	init_progress(&p, env, thiz, 0);
	int r = run(&p, pix, 0, 0, 0, 0);
	if (r != 0) return r;
	Lines *ls = calloc(1, sizeof *ls);
	int rotation = 0;
	TessResultIterator *ri = TessBaseAPIGetIterator(api);
	if (ri) {
		TessPageIterator *pi = TessResultIteratorGetPageIterator(ri);
		TessOrientation orientation;
		TessWritingDirection direction;
		TessTextlineOrder order;
		float deskew;
		TessPageIteratorOrientation(pi, &orientation, &direction, &order, &deskew);
		rotation = orientation * 90;
		do {
			char *text = TessResultIteratorGetUTF8Text(ri, RIL_TEXTLINE);
			int box[4];
			if (text && TessPageIteratorBoundingBox(pi, RIL_TEXTLINE, &box[0], &box[1], &box[2], &box[3])) {
				classify(ls, text, box);
			}
			TessDeleteText(text);
		} while (TessPageIteratorNext(pi, RIL_TEXTLINE));
		TessResultIteratorDelete(ri);
	}
	r = ls->count > 0 ? OCR_RESULT_OK : OCR_ERR_NOT_RECOGNIZABLE;
	if (ls->count > 0) fill(env, ls, pixGetHeight(pix), rotation, result, pos, items, texts);
	free(ls);
	return r;
}

/* ---- natives of com.android.bcr.BCREngine ---- */

/* The engine data file is a placeholder: Tesseract brings its own English data. */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_InitBCREngineByFd(JNIEnv *env, jobject thiz,
		jobject fd, jlong offset, jlong length) {
	if (!api) {
		api = TessBaseAPICreate();
		if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
			TessBaseAPIDelete(api);
			api = NULL;
			return OCR_ERR_GENERAL_ERROR;
		}
	}
	return OCR_RESULT_OK;
}

JNIEXPORT void JNICALL Java_com_android_bcr_BCREngine_EnableConfidenceHighlight(JNIEnv *env,
		jobject thiz, jboolean enable) {
}

/* bData is a JPEG; on success it is also written to strTmpFile */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_RecognizeCard(JNIEnv *env, jobject thiz,
		jbyteArray data, jint languages, jint searchLen, jstring tmpFile, jobject result,
		jobjectArray pos, jobjectArray items, jobjectArray texts, jbyteArray binMap) {
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	PIX *pix = pixReadMem((const l_uint8 *) bytes, n);
	int r = recognize_card(env, thiz, pix, result, pos, items, texts);
	if (r == OCR_RESULT_OK && tmpFile) {
		const char *path = (*env)->GetStringUTFChars(env, tmpFile, NULL);
		FILE *f = fopen(path, "wb");
		if (f) {
			fwrite(bytes, 1, n, f);
			fclose(f);
		}
		(*env)->ReleaseStringUTFChars(env, tmpFile, path);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	pixDestroy(&pix);
	return r;
}

JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_RecognizeCardFromFile(JNIEnv *env,
		jobject thiz, jstring fullPath, jint languages, jint searchLen, jobject result,
		jobjectArray pos, jobjectArray items, jobjectArray texts, jbyteArray binMap) {
	const char *path = (*env)->GetStringUTFChars(env, fullPath, NULL);
	PIX *pix = pixRead(path);
	(*env)->ReleaseStringUTFChars(env, fullPath, path);
	int r = recognize_card(env, thiz, pix, result, pos, items, texts);
	pixDestroy(&pix);
	return r;
}

/* the lines of a text (an e-mail signature) get their types as card lines do */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_recogSignature(JNIEnv *env, jobject thiz,
		jstring signature, jobject result, jobjectArray pos, jobjectArray items,
		jobjectArray texts) {
	if (!signature) return OCR_ERR_GENERAL_ERROR;
	const char *str = (*env)->GetStringUTFChars(env, signature, NULL);
	Lines *ls = calloc(1, sizeof *ls);
	int box[4] = { 0, 0, 0, 0 };
	char line[MAX_TEXT];
	for (const char *s = str; *s; ) {
		size_t n = strcspn(s, "\r\n");
		snprintf(line, sizeof line, "%.*s", (int) (n < MAX_TEXT ? n : MAX_TEXT - 1), s);
		classify(ls, line, box);
		s += n;
		if (*s) s++;
	}
	(*env)->ReleaseStringUTFChars(env, signature, str);
	int r = ls->count > 0 ? OCR_RESULT_OK : OCR_ERR_NOT_RECOGNIZABLE;
	if (ls->count > 0) fill(env, ls, 0, 0, result, pos, items, texts);
	free(ls);
	return r;
}

/* recognises the rectangle left, top, width, height of an image; returns its count of lines */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_RecognizePageRegion(JNIEnv *env,
		jobject thiz, jstring fullPath, jint threshold, jint languages, jint left, jint top,
		jint width, jint height) {
	Progress p;
	init_progress(&p, env, thiz, 1);
	free(page_text);
	page_text = NULL;
	const char *path = (*env)->GetStringUTFChars(env, fullPath, NULL);
	PIX *pix = pixRead(path);
	(*env)->ReleaseStringUTFChars(env, fullPath, path);
	int lines = 0;
	if (run(&p, pix, left, top, width, height) == 0) {
		char *text = TessBaseAPIGetUTF8Text(api);
		if (text) {
			/* blank lines between paragraphs are dropped */
			page_text = malloc(strlen(text) + 1);
			char *o = page_text;
			for (char *l = strtok(text, "\n"); l; l = strtok(NULL, "\n")) {
				trim(l);
				if (!*l) continue;
				o += sprintf(o, "%s%s", lines++ ? "\n" : "", l);
			}
			*o = 0;
			TessDeleteText(text);
		}
	}
	pixDestroy(&pix);
	return lines;
}

JNIEXPORT jstring JNICALL Java_com_android_bcr_BCREngine_GetPageTextLines(JNIEnv *env,
		jobject thiz, jint direction) {
	return page_text ? (*env)->NewStringUTF(env, page_text) : NULL;
}

/*
 * Splits an address into { country, state, city, postcode, street } by commas: a 4 to 6 digit
 * number (or 5-4) after the first part is the postcode; the first part and the parts with digits
 * after it are the street; the parts left are city, state and country in that order.
 * "1 Main St, Springfield, IL 62704, USA" gives
 * { "USA", "IL", "Springfield", "62704", "1 Main St" }.
 */
JNIEXPORT jobjectArray JNICALL Java_com_android_bcr_BCREngine_ParseAddress(JNIEnv *env,
		jclass cls, jstring address) {
	if (!address) return NULL;
	const char *in = (*env)->GetStringUTFChars(env, address, NULL);
	char buf[MAX_TEXT], *part[8], post[16] = "";
	int n = 0;
	snprintf(buf, sizeof buf, "%s", in);
	(*env)->ReleaseStringUTFChars(env, address, in);
	for (char *t = strtok(buf, ",\n"); t && n < 8; t = strtok(NULL, ",\n")) {
		trim(t);
		if (*t) part[n++] = t;
	}
	for (int i = 1; i < n && !*post; i++) {
		for (char *q = part[i]; *q; q++) {
			int d = postcode_len(q);
			if (d && (q == part[i] || q[-1] == ' ') && (!q[d] || q[d] == ' ')) {
				snprintf(post, sizeof post, "%.*s", d, q);
				memmove(q, q + d, strlen(q + d) + 1);
				trim(part[i]);
				break;
			}
			while (isdigit((unsigned char) *q) && isdigit((unsigned char) q[1])) q++;
		}
	}
	/* the street takes the parts that have digits, from the first on */
	char street[MAX_TEXT] = "";
	int i = 0;
	for (; i < n && (i == 0 || count_digits(part[i]) > 0); i++) {
		size_t len = strlen(street);
		snprintf(street + len, sizeof street - len, "%s%s", i ? ", " : "", part[i]);
	}
	const char *out[5] = { "", "", "", post, street };
	for (int k = 2; i < n && k >= 0; i++) {
		if (*part[i]) out[k--] = part[i];
	}
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray arr = (*env)->NewObjectArray(env, 5, sc, NULL);
	for (int i = 0; i < 5; i++) {
		(*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, out[i]));
	}
	return arr;
}

/* no pinyin table: the input comes back as it is */
JNIEXPORT jobjectArray JNICALL Java_com_android_bcr_BCREngine_GetPinYin(JNIEnv *env, jobject thiz,
		jstring input, jboolean output, jint num) {
	if (!input) return NULL;
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray arr = (*env)->NewObjectArray(env, 1, sc, NULL);
	(*env)->SetObjectArrayElement(env, arr, 0, input);
	return arr;
}

JNIEXPORT jstring JNICALL Java_com_android_bcr_BCREngine_GetCompanyPinYin(JNIEnv *env,
		jobject thiz, jstring input, jint num) {
	return input;
}

JNIEXPORT void JNICALL Java_com_android_bcr_BCREngine_SuspendOcr(JNIEnv *env, jobject thiz,
		jboolean suspend) {
	suspended = suspend;
}

JNIEXPORT void JNICALL Java_com_android_bcr_BCREngine_ResetEngineStates(JNIEnv *env,
		jobject thiz) {
	suspended = 0;
}

JNIEXPORT void JNICALL Java_com_android_bcr_BCREngine_UninitializeBCREngine(JNIEnv *env,
		jobject thiz) {
	if (api) {
		TessBaseAPIEnd(api);
		TessBaseAPIDelete(api);
		api = NULL;
	}
}

/* there is no serial to check against: every serial is refused */
JNIEXPORT jboolean JNICALL Java_com_android_bcr_BCREngine_VerifySN(JNIEnv *env, jclass cls,
		jstring sn, jstring type, jstring version, jint days) {
	return JNI_FALSE;
}
