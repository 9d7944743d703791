// Stand-in for the native DjVu library that provider/djvu/Djvu loads (the app's own renderer is
// not in the tree). A small JNI bridge that hands every call on to Debian's DjVuLibre (ddjvuapi).
// LDLIBS: -ldjvulibre
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libdjvu/ddjvuapi.h>

typedef struct {
	ddjvu_context_t *context;
	ddjvu_document_t *document;
} djvu_handle;

/* Pops every pending message; waits for one first when asked to. */
static void handle_messages(ddjvu_context_t *context, int wait) {
	if (wait) {
		ddjvu_message_wait(context);
	}
	while (ddjvu_message_peek(context)) {
		ddjvu_message_pop(context);
	}
}

static void throw_io(JNIEnv *env, const char *message) {
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

JNIEXPORT jlong JNICALL Java_org_telderia_geek_bdviewer_provider_djvu_Djvu_open(JNIEnv *env, jclass cls, jstring path) {
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	if (file == NULL) {
		return 0;
	}
	ddjvu_context_t *context = ddjvu_context_create("bdviewer");
	ddjvu_document_t *document = context ? ddjvu_document_create_by_filename_utf8(context, file, 1) : NULL;
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (document == NULL) {
		if (context) {
			ddjvu_context_release(context);
		}
		throw_io(env, "Unable to open djvu document");
		return 0;
	}
	while (!ddjvu_document_decoding_done(document)) {
		handle_messages(context, 1);
	}
	handle_messages(context, 0);
	if (ddjvu_document_decoding_error(document)) {
		ddjvu_document_release(document);
		ddjvu_context_release(context);
		throw_io(env, "Unable to decode djvu document");
		return 0;
	}
	djvu_handle *handle = malloc(sizeof(djvu_handle));
	handle->context = context;
	handle->document = document;
	return (jlong) (intptr_t) handle;
}

JNIEXPORT jint JNICALL Java_org_telderia_geek_bdviewer_provider_djvu_Djvu_getPageCount(JNIEnv *env, jclass cls, jlong ptr) {
	djvu_handle *handle = (djvu_handle *) (intptr_t) ptr;
	return ddjvu_document_get_pagenum(handle->document);
}

/* Returns { width, height } of the page in pixels, in its displayed orientation. */
JNIEXPORT jintArray JNICALL Java_org_telderia_geek_bdviewer_provider_djvu_Djvu_getPageSize(JNIEnv *env, jclass cls, jlong ptr, jint pageno) {
	djvu_handle *handle = (djvu_handle *) (intptr_t) ptr;
	ddjvu_pageinfo_t info;
	ddjvu_status_t status;
	while ((status = ddjvu_document_get_pageinfo(handle->document, pageno, &info)) < DDJVU_JOB_OK) {
		handle_messages(handle->context, 1);
	}
	handle_messages(handle->context, 0);
	if (status >= DDJVU_JOB_FAILED) {
		throw_io(env, "Unable to read djvu page info");
		return NULL;
	}
	// DjVuLibre gives the size with the page's initial rotation already applied.
	jint size[2] = { info.width, info.height };
	jintArray result = (*env)->NewIntArray(env, 2);
	if (result != NULL) {
		(*env)->SetIntArrayRegion(env, result, 0, 2, size);
	}
	return result;
}

/*
 * Renders the part (left, top, width, height) of the page scaled by zoom and returns its pixels as
 * ARGB ints, row after row from the top.
 */
JNIEXPORT jintArray JNICALL Java_org_telderia_geek_bdviewer_provider_djvu_Djvu_render(JNIEnv *env, jclass cls, jlong ptr, jint pageno, jfloat zoom,
		jint left, jint top, jint width, jint height) {
	djvu_handle *handle = (djvu_handle *) (intptr_t) ptr;
	if (width <= 0 || height <= 0) {
		throw_io(env, "Empty djvu render area");
		return NULL;
	}
	ddjvu_page_t *page = ddjvu_page_create_by_pageno(handle->document, pageno);
	if (page == NULL) {
		throw_io(env, "Unable to load djvu page");
		return NULL;
	}
	while (!ddjvu_page_decoding_done(page)) {
		handle_messages(handle->context, 1);
	}
	handle_messages(handle->context, 0);
	if (ddjvu_page_decoding_error(page)) {
		ddjvu_page_release(page);
		throw_io(env, "Unable to decode djvu page");
		return NULL;
	}

	ddjvu_rect_t pagerect;
	pagerect.x = 0;
	pagerect.y = 0;
	pagerect.w = (unsigned int) (ddjvu_page_get_width(page) * zoom + 0.5f);
	pagerect.h = (unsigned int) (ddjvu_page_get_height(page) * zoom + 0.5f);
	// DjVuLibre draws only inside the page rectangle: the asked area is cut to it, and what lies
	// off the page (a rounding pixel at an edge) stays white.
	int right = left + width < (int) pagerect.w ? left + width : (int) pagerect.w;
	int bottom = top + height < (int) pagerect.h ? top + height : (int) pagerect.h;
	ddjvu_rect_t renderrect;
	renderrect.x = left > 0 ? left : 0;
	renderrect.y = top > 0 ? top : 0;
	renderrect.w = right > renderrect.x ? right - renderrect.x : 0;
	renderrect.h = bottom > renderrect.y ? bottom - renderrect.y : 0;

	size_t count = (size_t) width * height;
	jint *pixels = malloc(count * sizeof(jint));
	if (pixels == NULL) {
		ddjvu_page_release(page);
		jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
		if (oom != NULL) {
			(*env)->ThrowNew(env, oom, "Unable to allocate djvu render buffer");
		}
		return NULL;
	}
	unsigned int masks[4] = { 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 };
	ddjvu_format_t *format = ddjvu_format_create(DDJVU_FORMAT_RGBMASK32, 4, masks);
	ddjvu_format_set_row_order(format, 1);
	ddjvu_format_set_y_direction(format, 1);
	// What is not drawn (off the page, or all of it when DjVuLibre draws nothing) is left white.
	memset(pixels, 0xff, count * sizeof(jint));
	if (renderrect.w > 0 && renderrect.h > 0) {
		jint *onpage = pixels + (size_t) (renderrect.y - top) * width + (renderrect.x - left);
		ddjvu_page_render(page, DDJVU_RENDER_COLOR, &pagerect, &renderrect, format, (unsigned long) width * 4, (char *) onpage);
	}
	ddjvu_format_release(format);
	ddjvu_page_release(page);

	jintArray result = (*env)->NewIntArray(env, (jsize) count);
	if (result != NULL) {
		(*env)->SetIntArrayRegion(env, result, 0, (jsize) count, pixels);
	}
	free(pixels);
	return result;
}

JNIEXPORT void JNICALL Java_org_telderia_geek_bdviewer_provider_djvu_Djvu_close(JNIEnv *env, jclass cls, jlong ptr) {
	djvu_handle *handle = (djvu_handle *) (intptr_t) ptr;
	ddjvu_document_release(handle->document);
	ddjvu_context_release(handle->context);
	free(handle);
}
