/*
 * libSignatureLibrary: JNI side of com.zenvetia.signaturesdk.SignatureLibrary.
 *
 * Touch points become smoothed stroke pieces: between the midpoints of consecutive segments the
 * line follows a quadratic curve with the shared point as control (midpoint smoothing). Each piece
 * is handed to Java as an SDHStroke of four SDHSegments, the cubic form of that curve: curve1Point
 * of segments 0..3 is one side of the outline (start, control 1, control 2, end), curve2Point the
 * other side, the two sides lying half the piece's width apart. The width follows the speed of
 * the pen: slow strokes are wider. A touch without movement gives a short line (isShortLine) whose
 * segments 0 and 3 hold the same point, which SignaturesView draws as a dot.
 * getDrawStrokes hands over the pieces made since its last call. One pen at a time, on one thread.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

typedef struct {
    float x, y;
} Pt;

typedef struct {
    Pt side1[4];
    Pt side2[4];
    int isShortLine;
} Piece;

static Piece *pieces = NULL;
static int pieceCount = 0;
static int pieceCapacity = 0;

/* Longer screen side, the yardstick for the pen speed. */
static float refSize = 1000.0f;
/* Pen width in pixels, as given to setStrokeWidth. */
static float penWidth = 5.0f;

static int pointCount = 0;  /* points of the current stroke */
static Pt lastPoint;        /* last accepted point */
static Pt lastMid;          /* where the last piece ended */
static float lastWidth;     /* outline width at lastMid */
static float width;         /* smoothed outline width */

static Piece *newPiece(void)
{
    if (pieceCount == pieceCapacity) {
        int capacity = pieceCapacity > 0 ? pieceCapacity * 2 : 64;
        Piece *grown = realloc(pieces, capacity * sizeof(Piece));
        if (grown == NULL)
            return NULL;
        pieces = grown;
        pieceCapacity = capacity;
    }
    return &pieces[pieceCount++];
}

/* Unit normal of the direction (dx, dy); 0 when it has no length. */
static int normal(float dx, float dy, Pt *n)
{
    float len = sqrtf(dx * dx + dy * dy);
    if (len <= 0.0f)
        return 0;
    n->x = -dy / len;
    n->y = dx / len;
    return 1;
}

/* Outline width for a move of dist pixels: the full pen width when slow, down to 30% when fast. */
static float widthFor(float dist)
{
    float fast = dist / (refSize / 40.0f);
    if (fast > 1.0f)
        fast = 1.0f;
    return penWidth * (1.0f - 0.7f * fast);
}

/* The quadratic a-c-b as a piece whose outline goes from width wa at a to wb at b. */
static void addCurve(Pt a, Pt c, Pt b, float wa, float wb)
{
    Pt q[4], n0, n1;
    if (!normal(b.x - a.x, b.y - a.y, &n0))
        return;
    n1 = n0;
    /* Tangents at the ends; the chord stands in when the control sits on an end. */
    normal(c.x - a.x, c.y - a.y, &n0);
    normal(b.x - c.x, b.y - c.y, &n1);

    q[0] = a;
    q[1].x = a.x + 2.0f / 3.0f * (c.x - a.x);
    q[1].y = a.y + 2.0f / 3.0f * (c.y - a.y);
    q[2].x = b.x + 2.0f / 3.0f * (c.x - b.x);
    q[2].y = b.y + 2.0f / 3.0f * (c.y - b.y);
    q[3] = b;

    Piece *p = newPiece();
    if (p == NULL)
        return;
    p->isShortLine = 0;
    for (int i = 0; i < 4; i++) {
        float half = (wa + (wb - wa) * i / 3.0f) / 2.0f;
        Pt n = i < 2 ? n0 : n1;
        p->side1[i].x = q[i].x + n.x * half;
        p->side1[i].y = q[i].y + n.y * half;
        p->side2[i].x = q[i].x - n.x * half;
        p->side2[i].y = q[i].y - n.y * half;
    }
}

static void addShortLine(Pt a, Pt b)
{
    Piece *p = newPiece();
    if (p == NULL)
        return;
    p->isShortLine = 1;
    for (int i = 0; i < 4; i++) {
        Pt at = i < 2 ? a : b;
        p->side1[i] = at;
        p->side2[i] = at;
    }
}

JNIEXPORT void JNICALL
Java_com_zenvetia_signaturesdk_SignatureLibrary_initializePPSDH(JNIEnv *env, jclass cls, jint size)
{
    (void) env;
    (void) cls;
    refSize = size > 0 ? (float) size : 1000.0f;
    pointCount = 0;
    pieceCount = 0;
}

JNIEXPORT void JNICALL
Java_com_zenvetia_signaturesdk_SignatureLibrary_setStrokeWidth(JNIEnv *env, jclass cls, jint w)
{
    (void) env;
    (void) cls;
    penWidth = w > 0 ? (float) w : 1.0f;
}

JNIEXPORT void JNICALL
Java_com_zenvetia_signaturesdk_SignatureLibrary_touchBegin(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    (void) env;
    (void) cls;
    lastPoint.x = x;
    lastPoint.y = y;
    lastMid = lastPoint;
    width = penWidth;
    lastWidth = width;
    pointCount = 1;
}

JNIEXPORT void JNICALL
Java_com_zenvetia_signaturesdk_SignatureLibrary_touchMove(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    (void) env;
    (void) cls;
    if (pointCount == 0 || (x == lastPoint.x && y == lastPoint.y))
        return;
    float dx = x - lastPoint.x, dy = y - lastPoint.y;
    /* The width moves a third of the way toward the new speed's width, so it changes smoothly. */
    width += (widthFor(sqrtf(dx * dx + dy * dy)) - width) / 3.0f;

    Pt mid = { (lastPoint.x + x) / 2.0f, (lastPoint.y + y) / 2.0f };
    addCurve(lastMid, lastPoint, mid, lastWidth, width);
    lastMid = mid;
    lastWidth = width;
    lastPoint.x = x;
    lastPoint.y = y;
    pointCount++;
}

JNIEXPORT void JNICALL
Java_com_zenvetia_signaturesdk_SignatureLibrary_touchEnd(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    (void) env;
    (void) cls;
    if (pointCount == 0)
        return;
    Pt end = { x, y };
    if (pointCount == 1) {
        /* A tap, or a single jump straight from the down point. */
        addShortLine(lastPoint, end);
    } else {
        /* The last piece runs from the last midpoint through the last point to the end. */
        addCurve(lastMid, lastPoint, end, lastWidth, width);
    }
    pointCount = 0;
}

JNIEXPORT void JNICALL
Java_com_zenvetia_signaturesdk_SignatureLibrary_getDrawStrokes(JNIEnv *env, jclass cls, jobject list)
{
    (void) cls;
    if (list == NULL || pieceCount == 0)
        return;

    jclass strokeClass = (*env)->FindClass(env, "com/zenvetia/signaturesdk/SDHStroke");
    jclass segmentClass = (*env)->FindClass(env, "com/zenvetia/signaturesdk/SDHSegment");
    jclass pointClass = (*env)->FindClass(env, "com/zenvetia/signaturesdk/SDHPoint");
    jclass listClass = (*env)->GetObjectClass(env, list);
    if (strokeClass == NULL || segmentClass == NULL || pointClass == NULL || listClass == NULL)
        return;

    jmethodID strokeInit = (*env)->GetMethodID(env, strokeClass, "<init>", "()V");
    jmethodID strokeAdd = (*env)->GetMethodID(env, strokeClass, "add", "(Lcom/zenvetia/signaturesdk/SDHSegment;)V");
    jfieldID shortLine = (*env)->GetFieldID(env, strokeClass, "isShortLine", "Z");
    jmethodID segmentInit = (*env)->GetMethodID(env, segmentClass, "<init>", "()V");
    jfieldID curve1 = (*env)->GetFieldID(env, segmentClass, "curve1Point", "Lcom/zenvetia/signaturesdk/SDHPoint;");
    jfieldID curve2 = (*env)->GetFieldID(env, segmentClass, "curve2Point", "Lcom/zenvetia/signaturesdk/SDHPoint;");
    jfieldID px = (*env)->GetFieldID(env, pointClass, "x", "F");
    jfieldID py = (*env)->GetFieldID(env, pointClass, "y", "F");
    jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    if (strokeInit == NULL || strokeAdd == NULL || shortLine == NULL || segmentInit == NULL ||
        curve1 == NULL || curve2 == NULL || px == NULL || py == NULL || listAdd == NULL)
        return;

    for (int i = 0; i < pieceCount; i++) {
        Piece *p = &pieces[i];
        jobject stroke = (*env)->NewObject(env, strokeClass, strokeInit);
        if (stroke == NULL)
            break;
        (*env)->SetBooleanField(env, stroke, shortLine, p->isShortLine ? JNI_TRUE : JNI_FALSE);
        for (int s = 0; s < 4; s++) {
            jobject segment = (*env)->NewObject(env, segmentClass, segmentInit);
            if (segment == NULL)
                break;
            jobject c1 = (*env)->GetObjectField(env, segment, curve1);
            jobject c2 = (*env)->GetObjectField(env, segment, curve2);
            (*env)->SetFloatField(env, c1, px, p->side1[s].x);
            (*env)->SetFloatField(env, c1, py, p->side1[s].y);
            (*env)->SetFloatField(env, c2, px, p->side2[s].x);
            (*env)->SetFloatField(env, c2, py, p->side2[s].y);
            (*env)->CallVoidMethod(env, stroke, strokeAdd, segment);
            (*env)->DeleteLocalRef(env, c1);
            (*env)->DeleteLocalRef(env, c2);
            (*env)->DeleteLocalRef(env, segment);
        }
        (*env)->CallBooleanMethod(env, list, listAdd, stroke);
        (*env)->DeleteLocalRef(env, stroke);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    pieceCount = 0;
}
