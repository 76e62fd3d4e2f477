/*
 * libppharupdf: JNI side of com.zenvetia.libharupdf.ppPDF, built on libHaru.
 * createPDFonSignKing writes one page per JPEG, each page the size of its image, and returns 0 on
 * success, non-zero on error.
 */
#include <jni.h>
#include <hpdf.h>

/* libHaru reports errors here; the calls then return an error value that is checked as well. */
static void on_error(HPDF_STATUS error_no, HPDF_STATUS detail_no, void *user_data)
{
    (void) detail_no;
    *(HPDF_STATUS *) user_data = error_no;
}

/* Adds a page holding the JPEG at file. Returns 0 on success. */
static int add_jpeg_page(HPDF_Doc pdf, const char *file)
{
    HPDF_Image image = HPDF_LoadJpegImageFromFile(pdf, file);
    if (image == NULL)
        return 1;

    float w = (float) HPDF_Image_GetWidth(image);
    float h = (float) HPDF_Image_GetHeight(image);
    if (w <= 0 || h <= 0)
        return 1;
    /* One image pixel is one point, scaled down only past the PDF page limit. */
    float scale = 1.0f;
    if (w > HPDF_MAX_PAGE_SIZE || h > HPDF_MAX_PAGE_SIZE)
        scale = HPDF_MAX_PAGE_SIZE / (w > h ? w : h);
    w *= scale;
    h *= scale;

    HPDF_Page page = HPDF_AddPage(pdf);
    if (page == NULL)
        return 1;
    if (HPDF_Page_SetWidth(page, w) != HPDF_OK || HPDF_Page_SetHeight(page, h) != HPDF_OK)
        return 1;
    return HPDF_Page_DrawImage(page, image, 0, 0, w, h) != HPDF_OK;
}

JNIEXPORT jint JNICALL
Java_com_zenvetia_libharupdf_ppPDF_createPDFonSignKing(JNIEnv *env, jobject thiz,
                                                       jstring path, jobjectArray jpegs)
{
    (void) thiz;
    if (path == NULL || jpegs == NULL)
        return -1;
    jsize count = (*env)->GetArrayLength(env, jpegs);
    if (count <= 0)
        return -1;

    HPDF_STATUS error = HPDF_OK;
    HPDF_Doc pdf = HPDF_New(on_error, &error);
    if (pdf == NULL)
        return -2;

    int result = 0;
    for (jsize i = 0; i < count && result == 0; i++) {
        jstring jfile = (jstring) (*env)->GetObjectArrayElement(env, jpegs, i);
        if (jfile == NULL) {
            result = -3;
            break;
        }
        const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
        if (file == NULL || add_jpeg_page(pdf, file) != 0)
            result = -3;
        if (file != NULL)
            (*env)->ReleaseStringUTFChars(env, jfile, file);
        (*env)->DeleteLocalRef(env, jfile);
    }

    if (result == 0) {
        const char *file = (*env)->GetStringUTFChars(env, path, NULL);
        if (file == NULL || HPDF_SaveToFile(pdf, file) != HPDF_OK)
            result = -4;
        if (file != NULL)
            (*env)->ReleaseStringUTFChars(env, path, file);
    }
    if (result == 0 && error != HPDF_OK)
        result = -5;

    HPDF_Free(pdf);
    return result;
}
