/*
 * Stand-in for libbimostitch, the app's native stitching engine, which is not in this repository:
 * a real panorama engine (features, matching, bundle adjustment, warping, blending) would outgrow
 * all of its callers. This one does plain work on the real images with Debian's stb: it loads the
 * files (skipping those that can't be loaded), takes each run of two or more consecutive loaded
 * images of the same height as a panorama, joins its images left to right, scales the result down
 * to the settings' maximum dimension and writes it as a JPEG that carries photo-sphere XMP. It
 * reports its steps through the callbacks that BimostitchJobService implements.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <stb/stb_image.h>
#include <stb/stb_image_resize.h>
#include <stb/stb_image_write.h>

/* The ids of BimostitchJobService. */
enum { PANORAMA_RECOGNIZER = 0, BUNDLE_ADJUSTER = 1, RENDERER = 2 };
enum {
	ON_IMAGE_LOADED = 0, ON_FEATURES_DETECTED = 1, ON_FEATURES_MATCHED = 3, ON_IMAGE_MATCHED = 4,
	ON_IMAGE_RENDERED = 5, ON_PARAMETERS_ESTIMATED = 6, ON_PANORAMA_CROPPING = 7, ON_IMAGE_WARPED = 8
};

static const char XMP_HEADER[] = "http://ns.adobe.com/xap/1.0/"; /* written with its NUL */
static const char XMP_PACKET[] =
	"<?xpacket begin=\"\xEF\xBB\xBF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
	"<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
	"<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
	" GPano:UsePanoramaViewer=\"True\" GPano:ProjectionType=\"equirectangular\""
	" GPano:StitchingSoftware=\"Bimostitch\""
	" GPano:FullPanoWidthPixels=\"%d\" GPano:FullPanoHeightPixels=\"%d\""
	" GPano:CroppedAreaImageWidthPixels=\"%d\" GPano:CroppedAreaImageHeightPixels=\"%d\""
	" GPano:CroppedAreaLeftPixels=\"0\" GPano:CroppedAreaTopPixels=\"0\"/>"
	"</rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";

typedef struct { int width, height; unsigned char *pixels; } image;
typedef struct { int first, count; } panorama; /* a run in the list of loaded images */
typedef struct { unsigned char *data; size_t size; } buffer;

typedef struct {
	JNIEnv *env;
	jobject object;
	jmethodID on_progress, panoramas_recognized;
} callbacks;

typedef struct {
	char *temp_directory;
	char *album_name;
	int blending, maximum_dimension, preview_id;
	int auto_crop, save_preview_states;
} settings;

static void progress(callbacks *c, int panorama_index, int image_index, int message_id, int object_id)
{
	(*c->env)->CallVoidMethod(c->env, c->object, c->on_progress, panorama_index, image_index, message_id, object_id);
}

static char *string_field(JNIEnv *env, jobject object, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "Ljava/lang/String;");
	jstring value = (*env)->GetObjectField(env, object, id);
	if (value == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

static int int_field(JNIEnv *env, jobject object, const char *name, const char *signature)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, signature);
	return signature[0] == 'Z' ? (*env)->GetBooleanField(env, object, id) : (*env)->GetIntField(env, object, id);
}

static void append(void *context, void *data, int size)
{
	buffer *b = context;
	b->data = realloc(b->data, b->size + size);
	memcpy(b->data + b->size, data, size);
	b->size += size;
}

/* Encodes the picture as a JPEG with an APP1 segment of photo-sphere XMP after its JFIF header. */
static int write_jpeg(FILE *file, const unsigned char *pixels, int width, int height)
{
	buffer jpeg = {NULL, 0};
	if (!stbi_write_jpg_to_func(append, &jpeg, width, height, 3, pixels, 90))
		return 0;

	char packet[1024];
	int packet_size = snprintf(packet, sizeof packet, XMP_PACKET, width, height, width, height);
	int segment_size = 2 + sizeof XMP_HEADER + packet_size;
	unsigned char marker[4] = {0xFF, 0xE1, segment_size >> 8, segment_size & 0xFF};

	size_t head = 2; /* SOI */
	if (jpeg.size > 6 && jpeg.data[2] == 0xFF && jpeg.data[3] == 0xE0)
		head = 4 + (jpeg.data[4] << 8 | jpeg.data[5]);

	int ok = fwrite(jpeg.data, 1, head, file) == head
		&& fwrite(marker, 1, sizeof marker, file) == sizeof marker
		&& fwrite(XMP_HEADER, 1, sizeof XMP_HEADER, file) == sizeof XMP_HEADER
		&& fwrite(packet, 1, packet_size, file) == (size_t) packet_size
		&& fwrite(jpeg.data + head, 1, jpeg.size - head, file) == jpeg.size - head;
	free(jpeg.data);
	return ok;
}

/*
 * A preview goes to <temp>preview_<p>.jpg, replacing the last one; a final panorama goes to a new
 * file in the album folder beside the temp folder. Returns the open file and its path in path.
 */
static FILE *open_output(const settings *s, int p, char *path, size_t size)
{
	if (s->save_preview_states) {
		snprintf(path, size, "%spreview_%d.jpg", s->temp_directory, p);
		return fopen(path, "wb");
	}
	char folder[4096];
	snprintf(folder, sizeof folder, "%s", s->temp_directory);
	size_t length = strlen(folder);
	while (length > 0 && folder[length - 1] == '/')
		folder[--length] = '\0';
	char *slash = strrchr(folder, '/');
	if (slash == NULL)
		return NULL;
	snprintf(slash + 1, sizeof folder - (slash + 1 - folder), "%s", s->album_name);
	mkdir(folder, 0755);
	for (int n = 1; n < 100000; n++) {
		snprintf(path, size, "%s/panorama_%d.jpg", folder, n);
		int fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0644);
		if (fd >= 0)
			return fdopen(fd, "wb");
		if (errno != EEXIST)
			return NULL;
	}
	return NULL;
}

/* Joins the panorama's images left to right at their height, scaled to the maximum dimension. */
static int render(callbacks *c, const settings *s, image *images, panorama pano, int p, char *path, size_t size)
{
	int height = images[pano.first].height, width = 0;
	for (int j = 0; j < pano.count; j++)
		width += images[pano.first + j].width;

	double scale = 1.0;
	int longest = width > height ? width : height;
	if (s->maximum_dimension > 0 && longest > s->maximum_dimension)
		scale = (double) s->maximum_dimension / longest;
	int out_width = (int) (width * scale + 0.5), out_height = (int) (height * scale + 0.5);
	if (out_width < 1) out_width = 1;
	if (out_height < 1) out_height = 1;

	unsigned char *out = calloc((size_t) out_width * out_height, 3);
	int x = 0;
	for (int j = 0; j < pano.count; j++) {
		image *im = &images[pano.first + j];
		progress(c, p, j, ON_IMAGE_LOADED, RENDERER);
		if (s->blending == 1 || s->blending == 2)
			progress(c, p, j, ON_IMAGE_WARPED, RENDERER);
		int left = (int) (x * scale + 0.5), right = (int) ((x + im->width) * scale + 0.5);
		if (right > out_width) right = out_width;
		if (right > left)
			stbir_resize_uint8(im->pixels, im->width, im->height, 0,
				out + (size_t) left * 3, right - left, out_height, out_width * 3, 3);
		x += im->width;
		progress(c, p, j, ON_IMAGE_RENDERED, RENDERER);
	}
	if (s->auto_crop)
		progress(c, p, 0, ON_PANORAMA_CROPPING, RENDERER);

	int ok = 0;
	FILE *file = open_output(s, p, path, size);
	if (file != NULL) {
		ok = write_jpeg(file, out, out_width, out_height);
		ok = fclose(file) == 0 && ok;
	}
	free(out);
	return ok;
}

JNIEXPORT jobjectArray JNICALL Java_com_facebook_rethinkvision_Bimostitch_BimostitchJNIWrapper_stitch(
	JNIEnv *env, jclass wrapper, jobjectArray files_list_, jobject settings_object, jobject call_backs)
{
	jclass callbacks_class = (*env)->GetObjectClass(env, call_backs);
	callbacks c = {env, call_backs,
		(*env)->GetMethodID(env, callbacks_class, "on_progress", "(IIII)V"),
		(*env)->GetMethodID(env, callbacks_class, "panoramas_recognized", "(II)V")};
	settings s = {
		string_field(env, settings_object, "temp_directory_path_"),
		string_field(env, settings_object, "album_name_"),
		int_field(env, settings_object, "linear_blending_", "I"),
		int_field(env, settings_object, "pano_maximum_dimension_", "I"),
		int_field(env, settings_object, "preview_id", "I"),
		int_field(env, settings_object, "auto_crop", "Z"),
		int_field(env, settings_object, "save_preview_states", "Z")};
	int fresh = s.preview_id < 0;

	int total = (*env)->GetArrayLength(env, files_list_), loaded = 0;
	image *images = calloc(total > 0 ? total : 1, sizeof(image));
	for (int i = 0; i < total; i++) {
		jstring file = (*env)->GetObjectArrayElement(env, files_list_, i);
		const char *name = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
		int channels;
		image *im = &images[loaded];
		im->pixels = name ? stbi_load(name, &im->width, &im->height, &channels, 3) : NULL;
		if (name)
			(*env)->ReleaseStringUTFChars(env, file, name);
		if (im->pixels != NULL)
			loaded++;
		if (fresh) {
			progress(&c, 0, i, ON_IMAGE_LOADED, PANORAMA_RECOGNIZER);
			progress(&c, 0, i, ON_FEATURES_DETECTED, PANORAMA_RECOGNIZER);
			progress(&c, 0, i, ON_IMAGE_MATCHED, PANORAMA_RECOGNIZER);
			progress(&c, 0, i, ON_FEATURES_MATCHED, PANORAMA_RECOGNIZER);
		}
	}

	panorama *panoramas = calloc(loaded / 2 + 1, sizeof(panorama));
	int count = 0, in_panoramas = 0;
	for (int start = 0, j = 1; j <= loaded; j++) {
		if (j == loaded || images[j].height != images[start].height) {
			if (j - start >= 2) {
				panoramas[count++] = (panorama) {start, j - start};
				in_panoramas += j - start;
			}
			start = j;
		}
	}

	char **paths = calloc(count + 1, sizeof(char *));
	int written = 0;
	char path[4096];
	if (fresh) {
		(*env)->CallVoidMethod(env, call_backs, c.panoramas_recognized, in_panoramas, count);
		for (int p = 0; p < count; p++) {
			progress(&c, p, 0, ON_PARAMETERS_ESTIMATED, BUNDLE_ADJUSTER);
			if (render(&c, &s, images, panoramas[p], p, path, sizeof path))
				paths[written++] = strdup(path);
		}
	} else if (s.preview_id < count) {
		(*env)->CallVoidMethod(env, call_backs, c.panoramas_recognized, panoramas[s.preview_id].count, count);
		if (render(&c, &s, images, panoramas[s.preview_id], s.preview_id, path, sizeof path))
			paths[written++] = strdup(path);
	}

	jobjectArray result = NULL;
	if (written > 0) {
		result = (*env)->NewObjectArray(env, written, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (int p = 0; p < written; p++)
			(*env)->SetObjectArrayElement(env, result, p, (*env)->NewStringUTF(env, paths[p]));
	}
	for (int p = 0; p < written; p++)
		free(paths[p]);
	for (int i = 0; i < loaded; i++)
		stbi_image_free(images[i].pixels);
	free(paths);
	free(panoramas);
	free(images);
	free(s.temp_directory);
	free(s.album_name);
	return result;
}
