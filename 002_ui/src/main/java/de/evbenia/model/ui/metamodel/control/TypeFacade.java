package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.transactions.CreateNewMMRelationTransaction;
import de.evbenia.model.ui.transactions.MoveMMTypeTransaction;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

public class TypeFacade extends ManagedElement
	implements IFacade<TypeDefinition> {

	/**
	 * Container with MM editor controller.
	 */
	public final MMEditorController controller;
	
	/**
	 * Facaded element.
	 */
	public TypeDefinition td;

	/**
	 * Name, {@link TypeDefinition#getName()}.
	 */
	public final StringProperty name = new SimpleStringProperty(this, "name", "") {
		@Override
		public void set(String newValue) {
			// The adapted name may differ from the input; if it comes back empty the set is
			// dropped and the old name stays.
			newValue = controller.adaptTypeName(newValue, TypeFacade.this);
			if (!newValue.isEmpty()) {
				// A bound JavaFX property throws when set directly, so any binding is released
				// before the new value is stored.
				unbind();
				String oldName = StringUtil.decapitalize(get());
				super.set(newValue);
				// Relations not yet in the meta model that carry the name the old type name gave them
				// (adapted, so "Order_#2" gave "order") follow it; the saved ones are renamed by the
				// MetaModelModifier.
				for (RelationFacade rel : controller.visibleRelations) {
					if (rel.getPd1() == null && rel.end2 == TypeFacade.this
							&& controller.adaptRelationName(oldName, rel, rel.end1).equals(rel.name1Prop.get())) {
						rel.setName(StringUtil.decapitalize(newValue), false);
					}
					if (rel.getPd2() == null && rel.end1 == TypeFacade.this
							&& controller.adaptRelationName(oldName, rel, rel.end2).equals(rel.name2Prop.get())) {
						rel.setName(StringUtil.decapitalize(newValue), true);
					}
				}
			}
		}
	};

	/**
	 * String representation, {@link TypeDefinition#getStringRep()}.
	 */
	public final StringProperty display = new SimpleStringProperty("");

	/**
	 * Host type (generalization), {@link TypeDefinition#hostType}.
	 */
	public final ObjectProperty<TypeDefinition> hostType = new SimpleObjectProperty<>();

	/**
	 * Part of its host type.
	 */
	public int prntChld;

	/**
	 * Description, {@link TypeDefinition#info}.
	 */
	public final StringProperty desc = new SimpleStringProperty();

	/**
	 * Operator string, {@link TypeDefinition#responsible}.
	 */
	public final StringProperty responsible = new SimpleStringProperty();

	/**
	 * Color as specified at {@link TypeDefinition#color}. Here, however, directly
	 * converted from/to an actual color object.
	 */
	public Color color = new Color(0.0, 0.0, 0.0, 1.0);

	/**
	 * Relevant for history saving.
	 */
	public boolean history = true;

	/**
	 * Temporary reference to corresponding relation facade.
	 */
	public transient RelationFacade prntChldFacade;

	/**
	 * List of all properties.
	 */
	public final TransactionalList<PropertyFacade> props = new TransactionalList<>();

	/**
	 * List of visible {@link PropertyFacade}.
	 */
	public TransactionalList<PropertyFacade> visibleProps = new TransactionalList<>();

	/**
	 * Location {@link Point2D} defined via {@link TypeDefinition#x} and {@link TypeDefinition#y}.
	 */
	public final ObjectProperty<Point2D> loc = new SimpleObjectProperty<>();

	/**
	 * Extension of type width and height. Is stored directly in {@link TypeDefinition#addHeight}
	 * and {@link TypeDefinition#addWidth}.
	 */
	public Dimension sizeOffset = new Dimension();

	/**
	 * If user has insufficient read rights this field is set to <b>true</b>.
	 */
	public boolean dontShow;

	/**
	 * If true, facade was recently created and none of its component was decoded from
	 * model definition etc.
	 */
	public transient boolean isNew;

	/**
	 * If set, the position of the type's view needs to be refreshed.
	 */
	public transient boolean needPositionRefresh;

	/**
	 * Location relative to the center of the bounding box of all types.
	 */
	public final ObjectBinding<Point2D> centeredLocation;

	public TypeFacade(final MMEditorController controller, final TypeDefinition td) {
		this.controller = controller;
		this.td = td;
		// A null definition is replaced by an empty one, so td is never null after construction.
		if (this.td == null) {
			this.td = new TypeDefinition();
		}
		// New entries added through the transactional list become property facades owned by this
		// type.
		props.enableNewElement((ctx) -> {
			return new PropertyFacade(this);
		}, PropertyChangeEvent.created);
		// visibleProps mirrors props without the entries whose dontShow flag is set.
		ListBinding.bind(props, visibleProps, (prop) -> !prop.dontShow);
		// Built last because the binding reads the controller, which must already be assigned.
		centeredLocation = getCenteredLocationBinding();
	}

	@Override
	public TypeDefinition getElement() {
		return td;
	}

	/**
	 * List results corresponding to name (comprising pure property declarations with hidden set to false
	 * as well as all {@link CPathFacade}s 
	 * @return Nonnull list with proper {@link PropertyFacade} or {@link CPathFacade} facades.
	 */
	public List<PropertyFacade> getPropertiesAndCPaths() {
		// A fresh list, so callers may modify it without touching props; only entries with hidden
		// false are kept.
		List<PropertyFacade> result = new LinkedList<>();
		for (PropertyFacade prop : props) {
			if (!prop.hidden)
				result.add(prop);
		}
		return result;
	}

	/**
	 * Returns property facade having given name.
	 * @param name Property name, not null.
	 * @return May be null.
	 */
	public PropertyFacade getPropFacade(final String name) {
		// Entries not yet committed are skipped; with duplicate names the first match wins.
		for (PropertyFacade prop : props.getElementsWithoutNew()) {
			if (prop.getName().equals(name)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * Build fresh {@link CPathFacade} and initalize.
	 * @return Nonnull facade.
	 */
	public CPathFacade getNewCPath() {
		CPathFacade cPath = new CPathFacade(this);
		cPath.initializeNew();
		return cPath;
	}

	public String getName() {
		return name.get();
	}

	/** Location shifted by the center of the bounding box. */
	private ObjectBinding<Point2D> getCenteredLocationBinding() {
		// Recomputed when centerOfBoundingBox or loc changes; loc must be
		// non-null by then.
		return Bindings.createObjectBinding(() -> {
			Point pt = controller.getCenterOfBoundingBox();
			return loc.get().subtract(pt.x, pt.y);
		}, controller.centerOfBoundingBox, loc);
	}

	public Point getLocationInt() {
		// Rounds away from zero: 2.1 gives 3, -2.1 gives -3, and 2.0 stays 2.
		double x = this.loc.get().getX();
		int ix;
		if (x < 0) {
			ix = (int) Math.floor(x);
		} else {
			ix = (int) Math.ceil(x);
		}
		double y = this.loc.get().getY();
		int iy;
		if (y < 0) {
			iy = (int) Math.floor(y);
		} else {
			iy = (int) Math.ceil(y);
		}
		return new Point(ix, iy);
	}

	public void setLocation(Point pt) {
		loc.set(new Point2D(pt.x, pt.y));
	}

	public void refresh() {
		name.set(td.getName());
		// A null host type in the definition leaves the current hostType unchanged.
		if (td.hostType != null) {
			hostType.set(td.hostType);
		}
		// A missing color gets the next generated color; it is written back to td only by
		// updateColor.
		color = (td.color != null) ? ColorUtil.getColor(td.color) : ColorUtil.nextColor();
		display.set(td.getStringRep());
		desc.set(td.info);
		responsible.set(td.responsible);
		loc.set(new Point2D(td.x, td.y));
		sizeOffset.width = td.addWidth;
		sizeOffset.height = td.addHeight;
		history = td.history;
		refreshProtectionState();

		// Runs after refreshProtectionState so dontShow is current when the property list is
		// rebuilt.
		propRefresher.refresh(td.propDefs, props);
	}

	public void refreshProtectionState() {
		// Hidden only when a protector exists and denies reading; without a protector the type is
		// shown.
		dontShow = td.getProtector() != null && !td.getProtector().isReadEnabled();
	}

	private ListRefreshHelper<PropertyDefinition, PropertyFacade> propRefresher = new ListRefreshHelper<PropertyDefinition, PropertyFacade>() {
		@Override
		public PropertyFacade createNewFacade(PropertyDefinition element) {
			// Only base types that are not controlled path types get a facade; every other
			// definition returns null.
			if (element != null && element.getType() != null
				&& element.getType().isBaseType()
				&& !(element.getType() instanceof ControlledPathTypeDefinition)) {
				PropertyFacade facade = new PropertyFacade(TypeFacade.this);
				facade.pd = element;
				return facade;
			} else {
				return null;
			}
		}
	};

	public void updateLocation() {
		// Unlike getLocationInt this rounds to nearest, so 2.4 gives 2 and -2.5 gives -2.
		td.x = (int) Math.round(loc.get().getX());
		td.y = (int) Math.round(loc.get().getY());
	}

	public void updateBounds() {
		// Bounds include the location, so updateBounds also stores x and y.
		updateLocation();
		td.addWidth = sizeOffset.width;
		td.addHeight = sizeOffset.height;
	}

	public void aboutToImplementChanges() {
		for (PropertyFacade facade : props) {
			facade.aboutToImplementChanges();
		}
	}

	public void updateName() {
		td.setName(getName());
	}

	public void updateDisplay() {
		td.setStringRep(display.get());
	}

	public void updateDescription() {
		td.info = desc.get();
	}

	public void updateResponsible() {
		td.responsible = responsible.get();
	}

	public void updateColor() {
		td.color = ColorUtil.getColorString(color);
	}

	public void updateHistory() {
		td.history = history;
	}

	public List<II18nMsg> getTypeLabels() {
		return controller.getTypeLabels();
	}

	public boolean isEditEnabled() {
		return controller.isEditEnabled();
	}

	public void moveLocation(final double dx, final double dy) {
		loc.set(loc.get()
			.add(dx, dy));
		// The delta is registered so the move can be handled as a transaction.
		MoveMMTypeTransaction.registerMove(this, dx, dy);
	}

	public boolean moveProperty(final PropertyFacade prop, final PropertyFacade ref) {
		// Skips the move when prop is ref or already sits right after it. Example: [a,b,c] with c
		// after a gives [a,c,b]. A ref not in the list yields index -1, so prop moves to the
		// front.
		if (prop != ref && props.indexOf(ref) != props.indexOf(prop) - 1) {
			// Removed first so the index of ref is read after the shift.
			props.remove(prop);
			int pos = props.indexOf(ref);
			props.add(pos + 1, prop);
			return true;
		}
		return false;
	}

	/**
	 * Adds a new relation with this type as host type and with given child type.
	 * @param type1 Part type, not null.
	 * @return Nonnull facade.
	 */
	public RelationFacade createNewRelation(final TypeFacade type1) {
		// This type is passed as host and type1 as part.
		return CreateNewMMRelationTransaction.registerRelation(type1, this);
	}

	public II18nMsg getDescription() {
		return new I18NMessage(I18NKeys.typeLabel, new Object[] { name });
	}

	@Override
	public String toString() {
		return I18NMessages.getMessage(getDescription());
	}
}
