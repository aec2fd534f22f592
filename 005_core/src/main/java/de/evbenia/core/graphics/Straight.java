package de.evbenia.core.graphics;

/**
 * Straight defines a line between to points. It takes care of cutting the
 * line at the ends and calculating the distance between a line
 * and a point.
 *
 * 
 */
public class Straight{

    /**
     * The vector to one point.
     */
    public Vector position;
    /**
     * The vector between both points.
     */
    public Vector direction;


    /**
     * Create a new Straight for the given to points.
     * @param    p1                  a Point
     * @param    p2                  a Point
     */
    public Straight(Point p1, Point p2) {
	// The start becomes position, and direction runs from p1 to p2. Both go through Vector, which
	// negates Point y, so the math here uses y pointing up.
	this(new Vector(p1), new Vector(p1,p2));
    }

    /**
     * Create a new Straight for the given vectors.
     * @param    position            the starting vector.
     * @param    direction           the vector between both Points.
     */
    public Straight(Vector position, Vector direction){
	// The vectors are stored, not copied. The Dimension-based cut methods translate them in place,
	// so the caller's Vector objects change as well.
	this.position =position ;
	this.direction = direction;
    }

    /**
     * Calculates the distance between the vector and the line.
     *
     * @param    v                   a vector.
     */
    public double getDistance(Vector v){
	Vector move2 = v.getSubtracted(position);
	// Angles are in [0, 2π), so their difference lies in (-2π, 2π). Adding 2π and subtracting it
	// once puts the result in (0, 2π].
	double angle = direction.angle - move2.angle + 2*Math.PI;
	if(angle > 2*Math.PI) angle = angle - 2*Math.PI;

	// Between π/2 and 3π/2 (2π·3/4) the point lies behind the start. The start is then the nearest
	// point of the segment.
	if(angle >= Math.PI/2 && angle <= (2*Math.PI)*3/4)
	    return move2.length;
	else{
	    // The same test is made at the end with the direction turned by π. An obtuse angle means
	    // the point lies beyond the end.
	    move2 = v.getSubtracted(getEnd());
	    angle = Vector.normalizeAngle(direction.angle - Math.PI - move2.angle);

	    if(angle >= Math.PI/2 && angle <= (2*Math.PI)*3/4)
		return move2.length;
	}
	// Otherwise this is the perpendicular distance, measured from the end. Example: from (0,0)
	// along (4,0), point (2,3): move2 = (-2,3), |sin|·√13 = 3.
	return Math.abs(Math.sin(direction.angle - move2.angle)*move2.length);
    }

    /**
     * Cuts the given length from the begin of line. Position and
     * legth of the line is changed in that case.
     *
     * @param    length              the length to cut off.
     */
    public void cutFromBegin(double length) {
	// The start moves forward along the unchanged angle, and then the direction shrinks by the
	// same amount, so the end stays put.
	position = position.getAddition(new Vector(length,direction.angle));
	direction.cut(length);
    }


    /**
     * Cuts the line at the point where it leaves a rectangle of the given
     * size centered at the start point. Position and
     * legth of the line is changed in that case.
     *
     * @param    inner               the size of the rectangle.
     */
    public void cutFromBegin(Dimension inner) {
	// First try the side edge: go half the width in the direction's x sign and take y on the line.
	// Example: 40x20 box, direction (10,10): dy = 20 > 10, so the top edge gives (10,10).
	double dx = (direction.isNegX() ? -1 : 1) * inner.width/2.0;
	double dy = direction.getYFor(dx);
	// A vertical direction divides by x = 0 and gives an infinite dy. That fails this test and
	// goes to the top/bottom edge.
	if (Math.abs(dy) <= inner.height/2) {
	    position.translate(dx, dy);
	    // The start moves out by (dx,dy) and the direction shrinks by the same amount, so the end
	    // point is kept.
	    direction.translate(-dx, -dy);
	}
	else{
	    dy = (direction.isNegY() ? -1 : 1) * inner.height/2;
	    dx = direction.getXFor(dy);
	    position.translate(dx, dy);
	    direction.translate(-dx, -dy);
	}

    }

    /**
     * Cuts the given length from the end of line. Only
     * length of the line is changed in that case.
     *
     * @param    length              the length to cut off.
     */
    public void cutFromEnd(double length) {
	direction.cut(length);
    }


    /**
     * Cuts the line by the part that lies inside a rectangle of the given
     * size centered at the end point. Only
     * length of the line is changed in that case.
     *
     * @param    inner               the size of the rectangle.
     */
    public void cutFromEnd(Dimension inner) {
	double dx = (direction.isNegX() ? -1 : 1) * inner.width/2.0;
	double dy = direction.getYFor(dx);
	if (Math.abs(dy) <= inner.height/2) {
	    // Only the direction shrinks, so the start is kept and the end pulls back by (dx,dy).
	    direction.translate(-dx, -dy);
	}
	else{
	    dy = (direction.isNegY() ? -1 : 1) * inner.height/2;
	    dx = direction.getXFor(dy);
	    direction.translate(-dx, -dy);
	}

    }

    /**
     * Returns the end vector of the line.
     * @return the end vector.
     */
    public Vector getEnd(){
	return position.getAddition(direction);
    }

    /**
     * Returns the start Point of the line.
     * @return the start Point.
     */
    public Point getStartPt(){
	return position.toPoint();
    }

    /**
     * Returns the end Point of the line.
     * @return the end Point.
     */
    public Point getEndPt(){
	return getEnd().toPoint();
    }

    /**
     * Returns the Point where this line intersects with that
     * of the given line.
     *
     * @param    line                a Straight.
     * @return   the intersection Point, or null if both lines are parallel.
     */
    public Vector getIntersection(Straight line){
	double dividend = line.direction.getOrthDotProduct(direction);
	if(dividend == 0) return null;
	// Two-line intersection from cross products. Example: (0,0)→(2,2) and (0,2)→(2,0): s1 = 0, s2
	// = (2,2)·(-4), dividend 8, result (1,1).
	Vector s1 = line.direction.getMultiplied(position.getOrthDotProduct(getEnd()));
	Vector s2 = direction.getMultiplied(line.position.getOrthDotProduct(line.getEnd()));
	return s1.getSubtracted(s2).getDivided(dividend);
    }


    /**
     * Calculates the position of the given vector. Returns the part of the
     * line direction the given vector contains (between 0 and 1, otherwise
     * the point is outside of the line).
     *
     * @param    v                   a Vector.
     */
    public double getRelativePosition(Vector v){
	// The y ratio is used unless the direction is horizontal, which avoids dividing by zero. 0 is
	// the start, 1 is the end. v is assumed to lie on the line.
	return direction.y != 0 ? (v.y-this.position.y)/direction.y : (v.x-position.x)/direction.x;
    }

    /**
     * Returns whether the line intersects with the given line. You can
     * decide either to include the end points or exclude them.
     *
     * @param    line                a Straight.
     * @param    includingEnds       whether to include the end points or exclude them.
     */
    public boolean intersects(Straight line, boolean includingEnds){
	Vector intersec = getIntersection(line);
	if(intersec == null) return false;
	double relativPos = getRelativePosition(intersec);
	// The check moves to the other line only if the point lies within this segment. Otherwise the
	// out-of-range value fails the test below.
	if(includingEnds && 0 <= relativPos && relativPos <= 1 ||
	   0 < relativPos && relativPos < 1)
	    relativPos = line.getRelativePosition(intersec);
	if(includingEnds){
	    if(0 <= relativPos && relativPos <= 1)
		return true;
	    else
		return false;
	}
	else{
	    if(0 < relativPos && relativPos < 1)
		return true;
	    else
		return false;
	}
    }


    public String toString(){
	Point p1 = getStartPt();
	Point p2 = getEndPt();
	return "Straight["+p1.x+","+p1.y+","+p2.x+","+p2.y+"]";
    }

}
