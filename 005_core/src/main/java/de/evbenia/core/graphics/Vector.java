package de.evbenia.core.graphics;

/**
 * Vector implements a simple 2D vector and provides some useful
 * UI-things for calculation, like calculating the Point it
 * represents.
 *
 * 
 */
public class Vector{

    /**
     * The length of the vector.
     */
    public double length;
    /**
     * The angle of the vector.
     */
    public double angle;

    /**
     * The quadrant the vector is in.
     */
    public int quadrant;

    /**
     * The x coordinate of the vector.
     */
    public double x;

    /**
     * The y coordinate of the vector.
     */
    public double y;

    /**
     * Create a new Vector for the given Point.
     * @param    pt                  a Point.
     */
    public Vector(Point pt) {
	// y is negated because Point y grows downward. Angles here then grow counterclockwise as seen
	// on screen.
	this(0,0,pt.x, -pt.y);
    }

    /**
     * Create a new Vector for the given start and end Point.
     * @param    p1                  the start Point.
     * @param    p2                  the end Point.
     */
    public Vector(Point p1, Point p2) {
	this(p1.x,-p1.y,p2.x,-p2.y);
    }

    /**
     * Create a new Vector for the given start and end Point.
     * @param    x1                  x coordinate of starting point.
     * @param    y1                  y coordinate of starting point.
     * @param    x2                  x coordinate of ending point.
     * @param    y2                  y coordinate of ending point.
     */
    public Vector(double x1, double y1, double x2, double y2) {
	x = x2-x1;
	y = y2-y1;
	adaptPolar();
    }

    /**
     * Create a new Vector fron the given angle and legth. The angle
     * is normalized. I.e. from 0 to 2PI;
     * @param    length              the length of the vector.
     * @param    angle               the angle of the vector.
     */
    public Vector(double length, double angle){
	this.length = length;
	// Normalized so that angle stays in [0, 2π) like the values from adaptPolar.
	angle = normalizeAngle(angle);
	this.angle = angle;
	adaptXY();
    }

    /**
     * Normalize an angle. The angle is put to interval from 0 to 2PI
     * (0 included, 2PI not);
     * @param    angle               the angle to normalize.
     */
    public static double normalizeAngle(double angle){
	while(angle >= 2*Math.PI) angle = angle - 2*Math.PI;
	while(angle < 0)          angle = angle + 2*Math.PI;
	return angle;
    }
    /**
     * Fills in polar values and the quadrant from x and y.
     */
    private void adaptPolar(){
	// asin(|y|/length) gives the reference angle in [0, π/2], and the quadrant branches map it to
	// the full circle. Example: (-1,-1) gives π/4, then 5π/4 in quadrant 3.
	length = Math.sqrt(x*x + y*y);
	// A zero vector gets angle 0 and quadrant 1.
	angle = length != 0 ? Math.asin(Math.abs(y)/length) : 0;

	// The boundary tests place the axes: (-1,0) is quadrant 2 with π, and (0,-1) is quadrant 3
	// with 3π/2.
	quadrant = 1;
	if(x>0 && y<0){
	    angle = 2*Math.PI - angle;
	    quadrant = 4;
	}
	else if(x<0 && y>=0){
	    angle = Math.PI - angle;
	    quadrant = 2;
	}
	else if(x<=0 && y<0){
	    angle = Math.PI + angle;
	    quadrant = 3;
	}

    }
    /**
     * Sets the values of x and y, adapts the polar values
     * @param    x                   x value.
     * @param    y                   y value.
     */
    public void setXY(int x, int y){
	this.x = x;
	this.y = y;
	adaptPolar();
    }

    /**
     * Fills in x and y values.
     */
    private void adaptXY(){
	x = length * Math.cos(angle);
	y = length * Math.sin(angle);

	// Same quadrant rules as adaptPolar, so isNegX and isNegY agree whichever representation was
	// set last.
	quadrant = 1;
	if(x>0 && y<0)
	    quadrant = 4;
	else if(x<0 && y>=0)
	    quadrant = 2;
	else if(x<=0 && y<0)
	    quadrant = 3;

    }

    /**
     * Returns the corresponding Point for this Vector.
     * @return    the Point.
     */
    public Point toPoint() {
	// Rounds to whole pixels and negates y back to screen orientation.
	return new Point((int)Math.round(x), (int)Math.round(-y));
    }

    /**
     * Returns a new orthogonal vector to this.
     * @return    a new Vector.
     */
    public Vector getOrthogonal() {
	return new Vector(length, angle+Math.PI/2);
    }

    /**
     * Returns a new Vector which has the subtracted values of this Vector
     * and the given one.
     *
     * @param    v                   a Vector
     * @return   the new subtracted Vector.
     */
    public Vector getSubtracted(Vector v){
	// Built through the four-value constructor, so the result is a new vector with fresh polar
	// values and quadrant.
	return new Vector(0, 0, x-v.x, y-v.y);
    }

    /**
     * Returns a new Vector which has the added values of this Vector and
     * the given one.
     *
     * @param    v                   a Vector
     * @return   the new added vector.
     */
    public Vector getAddition(Vector v){
	return new Vector(0, 0, x+v.x, y+v.y);
    }

    /**
     * Returns a new Vector which has the values of this vector multiplied
     * by the given length.
     *
     * @param    length              the multiply factor.
     * @return   the new multiplied vector.
     */
    public Vector getMultiplied(double length){
	return new Vector(0, 0, x*length, y*length);
    }

    /**
     * Returns a new Vector which has the values of this vector divided
     * by the given length.
     *
     * @param    length              the division factor.
     * @return   the new divided vector.
     */
    public Vector getDivided(double length){
	return new Vector(0, 0, x/length, y/length);
    }

    /**
     * Calculates the dot product of both vectors.
     *
     * @param    v                   a Vector
     * @return    the dot product
     */
    public double getDotProduct(Vector v) {
	return x * v.x + y * v.y;
    }

    /**
     * Calculates the orthogonal dot product of both vectors. if this is parallel to
     * v the result will be 0.
     *
     * @param    v   Vector
     * @return    the orthogonal dot product
     */
    public double getOrthDotProduct(Vector v) {
	// The z component of the 2D cross product. It is positive when v lies counterclockwise of this
	// vector. Example: (1,0) with (0,1) gives 1.
	return x * v.y - y * v.x;
    }

    /**
     * Calculates the cross product of both vectors.
     *
     * @param    v                   Vector
     * @return    the cross product
     */
    public double getCrossProduct(Vector v) {
	return x * v.y - y * v.x;
    }

    /**
     * Translates this vector by the given x and y value. Polar values
     * will be adapted.
     *
     * @param    dx                  x added value.
     * @param    dy                  y added value.
     */
    public void translate(double dx, double dy){
	x += dx;
	y += dy;
	adaptPolar();
    }
    /**
     * Shortens this vector by the given legth. Angle is unchanged, XY values will be adapted.
     *
     * @param    length              the length to cut off.
     */
    public void cut(double length){
	// The angle is kept. Cutting more than the current length leaves a negative length, and x and
	// y then point the opposite way.
	this.length -= length;
	adaptXY();
    }

    /**
     * Rotates this vector by the given angle. Angle is added to the current value, XY values will be adapted.
     *
     * @param    angle               the angle to add.
     */
    public void rotate(double angle){
	// Wrapped into [0, 2π) like the values from adaptPolar.
	this.angle += angle;
	this.angle = normalizeAngle(this.angle);
	adaptXY();

    }

    /**
     * Negates the vector, i.e. the vector will point in the opposite direction.
     */
    public void negate() {
	angle += Math.PI;
	while(angle > 2*Math.PI) angle -= 2*Math.PI;
	adaptXY();
    }

    /**
     * Returns the X Point for this Vector. This is kan integer value!
     * @return the Point.
     */
    public int getX(int x0){
	return  (int)Math.round(x0+x);
    }

    /**
     * Returns the Y Point for this Vector.
     * @return the Point.
     */
    public int getY(int y0){
	// y is subtracted because the screen origin's y grows downward.
	return (int)Math.round(y0-y);
    }

    /**
     * Returns the x coordinate for the given y.
     * @param    y                   y coordinate.
     */
    public double getXFor(double y){

	// x on the line through the origin with this direction. Example: (4,2) at y = 1 gives 2. A
	// horizontal vector divides by zero.
	return x *y/this.y;
    }

    /**
     * Returns the y coordinate for the given x.
     * @param    x                   x coordinate.
     */
    public double getYFor(double x){
	return y * x/this.x;
    }

    /**
     * Return whether x is in negative area.
     *
     * @return   true if x is in negative coordinate area.
     */
    public boolean isNegX(){
	// Based on quadrant, so (0,-1), in quadrant 3, reports a negative x.
	if(quadrant == 2 || quadrant == 3)
	    return true;
	else
	    return false;
    }

    /**
     * Return whether y is in negative area.
     *
     * @return   true if y is in negative coordinate area.
     */
    public boolean isNegY(){
	if(quadrant == 3 || quadrant == 4)
	    return true;
	else
	    return false;
    }

    /**
     * Return whether the vector is mostly in x direction, i.e.
     * the abs-value of y/x is smaller than 1.
     *
     * @return   true when abs(y)/abs(x) is smaller 1.
     */

    public boolean isHorizontal(){
        // With x = 0 the ratio is infinite or NaN, so the result is false.
        if (Math.abs(y/x) < 1) return true;
        else return false;
    }
    public String toString(){
	return "Vector["+x+","+y+"]";
    }
}
