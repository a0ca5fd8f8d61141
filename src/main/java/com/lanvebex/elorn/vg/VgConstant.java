/*
 * Single-character opcodes for the VG stream, written by VgGc and dispatched by VgInterpreter. The
 * TYPE_ codes follow OP_DEF and are read in their own switch, so their reuse of 't' and 'i' does
 * not clash with OP_TEXT and OP_IMAGE_ID.
 */
package com.lanvebex.elorn.vg;

public interface VgConstant {
	char OP_SAVE = '{';
	char OP_RESTORE = '}';
	char OP_TRANSFORM = 'M';
	char OP_TRANSLATE = 'T';
	char OP_SCALE = 'S';
	char OP_ROTATE = 'R';
	char OP_IMAGE_ID = 'i';
	char OP_TEXT = 't';
	char OP_BEGIN_PATH = 'b';
	char OP_CLOSE_PATH = 'c';
	char OP_MOVE_TO = 'm';
	char OP_LINE_TO = 'l';
	char OP_ARC_TO = 'a';
	char OP_ARC = 'A';
	char OP_CUBIC_TO = 'B';
	char OP_QUAD_TO = 'Q';
	char OP_RECT = 'r';
	char OP_ROUNDED_RECT = 'e';
	char OP_CLIP = 'C';
	char OP_STROKE = 'K';
	char OP_OPACITY = 'O';
	char OP_FILL = 'F';
	char OP_FILL_WITH_RULE = 'H';
	char OP_FILL_LINEAR_GRADIENT = 'G';
	char OP_DEF = 'd';
	char OP_SET_OBJECT_ID = '#';
	char TYPE_STROKE_ATTRIBUTE = 'k';
	char TYPE_TEXT_ATTRIBUTE = 't';
	char TYPE_IMAGE_URL = 'i';

}
