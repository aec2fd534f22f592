package de.evbenia.core.graphics;

/**
 * Bit flags for positions and orientations. Compass directions combine: NORTH_WEST is NORTH | WEST.
 */
public interface PositionConstants {

	/** no position */
	int NONE = 0;

	/** left alignment */
	int LEFT = 1;
	/** center alignment */
	int CENTER = 2;
	/** right alignment */
	int RIGHT = 4;
	/** top alignment */
	int TOP = 8;
	/** middle alignment */
	int MIDDLE = 16;
	/** bottom alignment */
	int BOTTOM = 32;

	/** north */
	int NORTH = 1;
	/** south */
	int SOUTH = 4;
	/** west */
	int WEST = 8;
	/** east */
	int EAST = 16;

	/** north east */
	int NORTH_EAST = NORTH | EAST;
	/** north west */
	int NORTH_WEST = NORTH | WEST;
	/** south east */
	int SOUTH_EAST = SOUTH | EAST;
	/** south west */
	int SOUTH_WEST = SOUTH | WEST;

	/** north or south */
	int NORTH_SOUTH = NORTH | SOUTH;
	/** east or west */
	int EAST_WEST = EAST | WEST;

	/** horizontal orientation */
	int HORIZONTAL = 64;
	/** vertical orientation */
	int VERTICAL = 128;
}
