/*
 * moosho_jni: builds every frame the LED badge gets (MainActivity's native methods).
 *
 * Frame layout, shared by all frames:
 *   0xAA, command, payload length (2 bytes, big-endian), payload, checksum
 * where the checksum is the low byte of the sum of every byte after 0xAA.
 *
 * Text frames carry a dot-matrix cell of the char, drawn from a PCF bitmap font read from the
 * app's assets: ASCII from ASC_11.bin, any other char from Font_11.bin. A cell is the font's
 * ascent + descent rows high and the glyph's advance wide; each row is (width + 7) / 8 bytes,
 * leftmost pixel in the high bit.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_START 0xAA
#define CMD_FONT 0x01
#define CMD_EXPRESSION 0x02
#define CMD_PHOTO 0x03
#define CMD_SHOW_TIME 0x04
#define CMD_RTC 0x05
#define CMD_TEXT_MODE 0x06
#define CMD_LIGHT 0x07
#define CMD_SPEED 0x08

#define PCF_ACCELERATORS (1 << 1)
#define PCF_METRICS (1 << 2)
#define PCF_BITMAPS (1 << 3)
#define PCF_BDF_ENCODINGS (1 << 5)
#define PCF_BDF_ACCELERATORS (1 << 8)
#define PCF_COMPRESSED_METRICS 0x100
#define PCF_BYTE_MSB (1 << 2)
#define PCF_BIT_MSB (1 << 3)

typedef struct {
    unsigned char *data;
    long size;
} Font;

typedef struct {
    int left, right, width, ascent, descent;
} Metrics;

static Font wide_font;
static Font asc_font;

/* ---- frames ---- */

static jbyteArray make_frame(JNIEnv *env, int command, const unsigned char *payload, int length) {
    int total = length + 5;
    unsigned char *frame = malloc(total);
    unsigned int sum = 0;
    int i;
    frame[0] = FRAME_START;
    frame[1] = (unsigned char) command;
    frame[2] = (unsigned char) (length >> 8);
    frame[3] = (unsigned char) length;
    memcpy(frame + 4, payload, length);
    for (i = 1; i < total - 1; i++) {
        sum += frame[i];
    }
    frame[total - 1] = (unsigned char) sum;
    jbyteArray result = (*env)->NewByteArray(env, total);
    (*env)->SetByteArrayRegion(env, result, 0, total, (const jbyte *) frame);
    free(frame);
    return result;
}

static jbyteArray value_frame(JNIEnv *env, int command, jchar value) {
    unsigned char payload[1] = {(unsigned char) value};
    return make_frame(env, command, payload, 1);
}

/* ---- PCF font reading ---- */

static long read_int(const unsigned char *p, int format, int bytes) {
    long value = 0;
    int i;
    for (i = 0; i < bytes; i++) {
        int index = (format & PCF_BYTE_MSB) ? i : bytes - 1 - i;
        value = (value << 8) | p[index];
    }
    if (bytes == 2 && value >= 0x8000) {
        value -= 0x10000;
    }
    return value;
}

/* Offset of the table of this type, or -1; the table starts with its format (little-endian). */
static long find_table(const Font *font, int type) {
    long count, i;
    if (font->data == NULL || font->size < 8 || memcmp(font->data, "\1fcp", 4) != 0) {
        return -1;
    }
    count = read_int(font->data + 4, 0, 4);
    for (i = 0; i < count && 8 + i * 16 + 16 <= font->size; i++) {
        const unsigned char *entry = font->data + 8 + i * 16;
        if (read_int(entry, 0, 4) == type) {
            return read_int(entry + 12, 0, 4);
        }
    }
    return -1;
}

static int table_format(const Font *font, long table) {
    return (int) read_int(font->data + table, 0, 4);
}

/* Glyph index of a char, the font's default char's when the font lacks it, or -1. */
static long glyph_index(const Font *font, unsigned long code) {
    long table = find_table(font, PCF_BDF_ENCODINGS);
    int format, first_col, last_col, first_row, last_row, pass;
    unsigned long lookup = code;
    if (table < 0) {
        return -1;
    }
    format = table_format(font, table);
    first_col = (int) read_int(font->data + table + 4, format, 2);
    last_col = (int) read_int(font->data + table + 6, format, 2);
    first_row = (int) read_int(font->data + table + 8, format, 2);
    last_row = (int) read_int(font->data + table + 10, format, 2);
    for (pass = 0; pass < 2; pass++) {
        int row = (int) (lookup >> 8), col = (int) (lookup & 0xFF);
        if (row >= first_row && row <= last_row && col >= first_col && col <= last_col) {
            long slot = (long) (row - first_row) * (last_col - first_col + 1) + (col - first_col);
            long index = read_int(font->data + table + 14 + slot * 2, format, 2) & 0xFFFF;
            if (index != 0xFFFF) {
                return index;
            }
        }
        lookup = (unsigned long) (read_int(font->data + table + 12, format, 2) & 0xFFFF);
    }
    return -1;
}

static int glyph_metrics(const Font *font, long index, Metrics *m) {
    long table = find_table(font, PCF_METRICS);
    int format;
    if (table < 0) {
        return 0;
    }
    format = table_format(font, table);
    if (format & PCF_COMPRESSED_METRICS) {
        const unsigned char *p = font->data + table + 6 + index * 5;
        m->left = p[0] - 0x80;
        m->right = p[1] - 0x80;
        m->width = p[2] - 0x80;
        m->ascent = p[3] - 0x80;
        m->descent = p[4] - 0x80;
    } else {
        const unsigned char *p = font->data + table + 8 + index * 12;
        m->left = (int) read_int(p, format, 2);
        m->right = (int) read_int(p + 2, format, 2);
        m->width = (int) read_int(p + 4, format, 2);
        m->ascent = (int) read_int(p + 6, format, 2);
        m->descent = (int) read_int(p + 8, format, 2);
    }
    return 1;
}

static int glyph_pixel(const unsigned char *row, int format, int x) {
    int unit = 1 << ((format >> 4) & 3);
    int byte = x / 8;
    unsigned char bits;
    if (!(format & PCF_BYTE_MSB) && unit > 1) {
        byte = (byte / unit) * unit + (unit - 1 - byte % unit);
    }
    bits = row[byte];
    return (format & PCF_BIT_MSB) ? (bits >> (7 - x % 8)) & 1 : (bits >> (x % 8)) & 1;
}

/*
 * Draws the char into cell (zeroed by the caller, at most cell_size bytes) and returns the
 * cell's width and height through the pointers; 0 by 0 when the font is not loaded.
 */
static void draw_char(const Font *font, unsigned long code, unsigned char *cell, int cell_size,
                      int *cell_width, int *cell_height) {
    long accel = find_table(font, PCF_BDF_ACCELERATORS);
    long bitmaps = find_table(font, PCF_BITMAPS);
    long index = glyph_index(font, code);
    int font_ascent, font_descent, format, pad, stride, cell_stride, x, y;
    const unsigned char *glyph;
    Metrics m;
    *cell_width = 0;
    *cell_height = 0;
    if (accel < 0) {
        accel = find_table(font, PCF_ACCELERATORS);
    }
    if (accel < 0 || bitmaps < 0 || index < 0 || !glyph_metrics(font, index, &m)) {
        return;
    }
    format = table_format(font, accel);
    font_ascent = (int) read_int(font->data + accel + 12, format, 4);
    font_descent = (int) read_int(font->data + accel + 16, format, 4);
    cell_stride = (m.width + 7) / 8;
    if (m.width <= 0 || cell_stride * (font_ascent + font_descent) > cell_size) {
        return;
    }
    *cell_width = m.width;
    *cell_height = font_ascent + font_descent;

    format = table_format(font, bitmaps);
    {
        long count = read_int(font->data + bitmaps + 4, format, 4);
        long offset = read_int(font->data + bitmaps + 8 + index * 4, format, 4);
        glyph = font->data + bitmaps + 8 + count * 4 + 16 + offset;
    }
    pad = 1 << (format & 3);
    stride = ((m.right - m.left + 7) / 8 + pad - 1) / pad * pad;
    for (y = 0; y < m.ascent + m.descent; y++) {
        int cell_y = font_ascent - m.ascent + y;
        for (x = 0; x < m.right - m.left; x++) {
            int cell_x = m.left + x;
            if (cell_y < 0 || cell_y >= *cell_height || cell_x < 0 || cell_x >= m.width) {
                continue;
            }
            if (glyph_pixel(glyph + (long) y * stride, format, x)) {
                cell[cell_y * cell_stride + cell_x / 8] |= (unsigned char) (0x80 >> (cell_x % 8));
            }
        }
    }
}

/* The code point of one char in UTF-8. */
static unsigned long decode_utf8(const unsigned char *bytes, int length) {
    unsigned long code;
    int i, extra;
    if (length <= 0) {
        return 0;
    }
    if (bytes[0] < 0x80) {
        return bytes[0];
    }
    extra = bytes[0] >= 0xF0 ? 3 : bytes[0] >= 0xE0 ? 2 : 1;
    code = bytes[0] & (0x3F >> extra);
    for (i = 1; i <= extra && i < length; i++) {
        code = (code << 6) | (bytes[i] & 0x3F);
    }
    return code;
}

/* Reads the whole asset through AssetManager.open and InputStream.read. */
static jboolean load_font(JNIEnv *env, jobject mgr, jstring name, Font *font) {
    jclass manager_class = (*env)->GetObjectClass(env, mgr);
    jmethodID open = (*env)->GetMethodID(env, manager_class, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = (*env)->CallObjectMethod(env, mgr, open, name);
    jclass stream_class;
    jmethodID read, close;
    jbyteArray buffer;
    long capacity = 1 << 16;
    int count;
    if ((*env)->ExceptionCheck(env) || stream == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    stream_class = (*env)->GetObjectClass(env, stream);
    read = (*env)->GetMethodID(env, stream_class, "read", "([B)I");
    close = (*env)->GetMethodID(env, stream_class, "close", "()V");
    buffer = (*env)->NewByteArray(env, 1 << 16);
    free(font->data);
    font->data = malloc(capacity);
    font->size = 0;
    while ((count = (*env)->CallIntMethod(env, stream, read, buffer)) > 0) {
        if (font->size + count > capacity) {
            capacity *= 2;
            font->data = realloc(font->data, capacity);
        }
        (*env)->GetByteArrayRegion(env, buffer, 0, count, (jbyte *) font->data + font->size);
        font->size += count;
    }
    (*env)->CallVoidMethod(env, stream, close);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(font->data);
        font->data = NULL;
        font->size = 0;
        return JNI_FALSE;
    }
    return find_table(font, PCF_BITMAPS) >= 0;
}

static jboolean free_font(Font *font) {
    jboolean loaded = font->data != NULL;
    free(font->data);
    font->data = NULL;
    font->size = 0;
    return loaded;
}

/* ---- MainActivity's native methods ---- */

JNIEXPORT jstring JNICALL
Java_com_britevel_sam_imoosho_MainActivity_HelloLoad(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "moosho_jni loaded");
}

JNIEXPORT jboolean JNICALL
Java_com_britevel_sam_imoosho_MainActivity_InitFont(JNIEnv *env, jclass clazz, jobject mgr, jstring name) {
    return load_font(env, mgr, name, &wide_font);
}

JNIEXPORT jboolean JNICALL
Java_com_britevel_sam_imoosho_MainActivity_InitAscFont(JNIEnv *env, jclass clazz, jobject mgr, jstring name) {
    return load_font(env, mgr, name, &asc_font);
}

JNIEXPORT jboolean JNICALL
Java_com_britevel_sam_imoosho_MainActivity_ExitFont(JNIEnv *env, jclass clazz) {
    return free_font(&wide_font);
}

JNIEXPORT jboolean JNICALL
Java_com_britevel_sam_imoosho_MainActivity_ExitAscFont(JNIEnv *env, jclass clazz) {
    return free_font(&asc_font);
}

/* Payload: speed, light, special byte, cell width, cell height, the cell's rows. */
JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_GetFontFrame(JNIEnv *env, jclass clazz, jbyteArray bytearray,
                                                        jchar speed, jchar light, jchar specialbyte) {
    unsigned char payload[5 + 1024];
    unsigned char utf8[4] = {0};
    int length = (*env)->GetArrayLength(env, bytearray);
    int width, height;
    unsigned long code;
    (*env)->GetByteArrayRegion(env, bytearray, 0, length > 4 ? 4 : length, (jbyte *) utf8);
    code = decode_utf8(utf8, length > 4 ? 4 : length);
    memset(payload, 0, sizeof(payload));
    draw_char(code < 0x80 ? &asc_font : &wide_font, code, payload + 5, 1024, &width, &height);
    payload[0] = (unsigned char) speed;
    payload[1] = (unsigned char) light;
    payload[2] = (unsigned char) specialbyte;
    payload[3] = (unsigned char) width;
    payload[4] = (unsigned char) height;
    return make_frame(env, CMD_FONT, payload, 5 + (width + 7) / 8 * height);
}

/* Payload: expression id, speed, light, special byte. */
JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_GetExpFrame(JNIEnv *env, jclass clazz, jchar id, jchar speed,
                                                       jchar light, jchar specialbyte) {
    unsigned char payload[4] = {(unsigned char) id, (unsigned char) speed, (unsigned char) light,
                                (unsigned char) specialbyte};
    return make_frame(env, CMD_EXPRESSION, payload, 4);
}

JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_GetPhotoFrame(JNIEnv *env, jclass clazz, jchar id) {
    return value_frame(env, CMD_PHOTO, id);
}

JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_GetShowTimeFrame(JNIEnv *env, jclass clazz, jchar h, jchar m, jchar s,
                                                            jchar style, jchar color, jchar zhorew) {
    unsigned char payload[6] = {(unsigned char) h, (unsigned char) m, (unsigned char) s,
                                (unsigned char) style, (unsigned char) color, (unsigned char) zhorew};
    return make_frame(env, CMD_SHOW_TIME, payload, 6);
}

/* Payload: year (2 bytes, big-endian), month, day, hour, minute, second, week. */
JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_GetRTCFrame(JNIEnv *env, jclass clazz, jchar year, jchar month,
                                                       jchar day, jchar hour, jchar minute, jchar second,
                                                       jchar week) {
    unsigned char payload[8] = {(unsigned char) (year >> 8), (unsigned char) year, (unsigned char) month,
                                (unsigned char) day, (unsigned char) hour, (unsigned char) minute,
                                (unsigned char) second, (unsigned char) week};
    return make_frame(env, CMD_RTC, payload, 8);
}

JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_SetTextMode(JNIEnv *env, jclass clazz, jchar modeindex) {
    return value_frame(env, CMD_TEXT_MODE, modeindex);
}

JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_SetLightLevel(JNIEnv *env, jclass clazz, jchar levelindex) {
    return value_frame(env, CMD_LIGHT, levelindex);
}

JNIEXPORT jbyteArray JNICALL
Java_com_britevel_sam_imoosho_MainActivity_SetSpeedLevel(JNIEnv *env, jclass clazz, jchar levelindex) {
    return value_frame(env, CMD_SPEED, levelindex);
}
