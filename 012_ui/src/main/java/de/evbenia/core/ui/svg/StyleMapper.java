/*
 * Maps parsed SVG style values held on an ElementBase onto JavaFX nodes, with one ISetter
 * implementation per property. Each setter reads the property from the element, supplies a
 * default, may expose a reference key for paint that names a definition such as a gradient, and
 * writes a value to the node. Only FillSetter and StrokeSetter return a reference key; the others
 * always return null. Most setters cast the node to Shape, OpacitySetter accepts any Node, and
 * FillRuleSetter acts only on Path or SVGPath.
 */
package de.evbenia.core.ui.svg;

import de.evbenia.core.ui.svg.entities.ElementBase;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Path;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class StyleMapper {

	/**
	 * getValue returns the element's field or accessor as is, which may be null when unset; only
	 * FillSetter and StrokeSetter fall back to getDefault themselves.
	 */
	public interface ISetter<R> {
		R getValue(final ElementBase e);
		/**
		 * Names a definition, such as the gradient id from url(#id), that the value refers to;
		 * null when the property holds a plain value.
		 */
		String getReferenceKey(final ElementBase e);
		R getDefault(final ElementBase element);
		void setValue(final Node shape, final ElementBase element, R value);
	}
	
	/**
	 * Reads opacity through getOpacity rather than a field and writes Node.setOpacity, so it works
	 * on any node type, groups included.
	 */
	public static class OpacitySetter implements ISetter<Double> {

		@Override
		public Double getValue(ElementBase e) {
			return e.getOpacity();
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public Double getDefault(ElementBase element) {
			// A default of 1.0 leaves the node fully opaque.
			return 1.0;
		}

		@Override
		public void setValue(final Node node, final ElementBase element, final Double value) {
			node.setOpacity(value);
		}
		
	}

	public static class StrokeWidthSetter implements ISetter<Double> {

		@Override
		public Double getValue(ElementBase e) {
			return e.strokeWidth;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public Double getDefault(ElementBase element) {
			return 1.0;
		}

		/**
		 * Casts to Shape, as do the other stroke setters, so a node that is not a Shape makes this
		 * throw ClassCastException.
		 */
		@Override
		public void setValue(final Node shape, final ElementBase element, final Double value) {
			((Shape) shape).setStrokeWidth(value);
		}
		
	}

	/**
	 * getValue returns the parsed paint if present and otherwise getDefault, which is null; a
	 * reference-only stroke such as url(#g) has no paint, so its value is null and only
	 * getReferenceKey carries the id.
	 */
	public static class StrokeSetter implements ISetter<Paint> {

		@Override
		public Paint getValue(ElementBase e) {
			return (e.stroke != null && e.stroke.paint != null ? e.stroke.paint : getDefault(e));
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return (e.stroke != null ? e.stroke.key : null);
		}

		@Override
		public Paint getDefault(ElementBase element) {
			return null;
		}

		/**
		 * SVGParser.NONE becomes null so that no stroke is drawn; Color.equals compares
		 * components, so any color equal to transparent black is handled the same way.
		 */
		@Override
		public void setValue(final Node shape, final ElementBase element, final Paint value) {
			((Shape) shape).setStroke(SVGParser.NONE.equals(value) ? null : value);
		}
		
	}

	public static class StrokeMiterLimitSetter implements ISetter<Double> {

		@Override
		public Double getValue(ElementBase e) {
			return e.strokeMiterLimit;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public Double getDefault(ElementBase element) {
			// 4.0 matches SVG's initial stroke-miterlimit, as MITER and BUTT below match its
			// initial line join and cap.
			return 4.0;
		}

		@Override
		public void setValue(final Node shape, final ElementBase element, final Double value) {
			((Shape) shape).setStrokeMiterLimit(value);
		}
		
	}

	public static class StrokeLineJoinSetter implements ISetter<StrokeLineJoin> {

		@Override
		public StrokeLineJoin getValue(ElementBase e) {
			return e.strokeLineJoin;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public StrokeLineJoin getDefault(ElementBase element) {
			return StrokeLineJoin.MITER;
		}

		@Override
		public void setValue(final Node shape, final ElementBase element, final StrokeLineJoin value) {
			((Shape) shape).setStrokeLineJoin(value);
		}
		
	}
	
	public static class StrokeLineCapSetter implements ISetter<StrokeLineCap> {

		@Override
		public StrokeLineCap getValue(ElementBase e) {
			return e.strokeLineCap;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public StrokeLineCap getDefault(ElementBase element) {
			return StrokeLineCap.BUTT;
		}

		@Override
		public void setValue(final Node shape, final ElementBase element, final StrokeLineCap value) {
			((Shape) shape).setStrokeLineCap(value);
		}
		
	}
	
	public static class StrokeDashOffsetSetter implements ISetter<Double> {

		@Override
		public Double getValue(ElementBase e) {
			return e.strokeDashOffset;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public Double getDefault(ElementBase element) {
			return 0.0;
		}

		@Override
		public void setValue(final Node shape, final ElementBase element, final Double value) {
			((Shape) shape).setStrokeDashOffset(value);
		}
		
	}

	public static class StrokeDashArraySetter implements ISetter<List<Double>> {

		@Override
		public List<Double> getValue(ElementBase e) {
			return e.strokeDashArray;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public List<Double> getDefault(ElementBase element) {
			// The empty default adds nothing when passed to setValue.
			return Collections.emptyList();
		}

		/**
		 * Appends to the shape's existing dash array instead of replacing it, so entries already
		 * on the shape remain and applying the same list twice leaves it in the array twice.
		 */
		@Override
		public void setValue(final Node shape, final ElementBase element, final List<Double> value) {
			((Shape) shape).getStrokeDashArray().addAll(value);
		}
		
	}
	
	/**
	 * Same fallback and reference handling as StrokeSetter, applied to the fill.
	 */
	public static class FillSetter implements ISetter<Paint> {

		@Override
		public Paint getValue(ElementBase e) {
			return (e.fill != null && e.fill.paint != null ? e.fill.paint : getDefault(e));
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return (e.fill != null ? e.fill.key : null);
		}

		@Override
		public Paint getDefault(ElementBase element) {
			return null;
		}

		/**
		 * NONE becomes a null fill so the shape is left unfilled.
		 */
		@Override
		public void setValue(final Node shape, final ElementBase element, final Paint value) {
			((Shape) shape).setFill(SVGParser.NONE.equals(value) ? null : value);
		}
		
	}

	public static class FillRuleSetter implements ISetter<FillRule> {

		@Override
		public FillRule getValue(ElementBase e) {
			return e.fillRule;
		}

		@Override
		public String getReferenceKey(ElementBase e) {
			return null;
		}

		@Override
		public FillRule getDefault(ElementBase element) {
			// NON_ZERO is SVG's initial fill-rule.
			return FillRule.NON_ZERO;
		}

		/**
		 * The two type checks are independent; a node that is neither Path nor SVGPath is left
		 * unchanged rather than failing.
		 */
		@Override
		public void setValue(final Node path, final ElementBase element, final FillRule value) {
			if (path instanceof Path) {
				((Path) path).setFillRule(value);
			}
			if (path instanceof SVGPath) {
				((SVGPath) path).setFillRule(value);
			}
		}
		
	}
}
