package de.evbenia.model.ui.rule.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IBaseTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.FunctionGroups;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.RuleSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TreeItem;

/**
 * Computes the proposals for the selected rule element: types or relations, properties, functions
 * and the operator button rows. The lists are written to the controller on the FX thread through
 * FXRunner, and proposalsCalculated fires after every calculation.
 */
public class NavigationPathProposalProvider {

	private NavigationPathEditController controller;
	private NavRuleManager mgr;
	private ValidationContext ctx;

	public final ChangeTrigger<Void> proposalsCalculated = new ChangeTrigger<>();
	
	public ObjectProperty<TypeDefinition> baseType = new SimpleObjectProperty<>();
	private TypeDefinition reverseType;

	private ParamDefinition typeTester;

	public NavigationPathProposalProvider(NavigationPathEditController controller, NavRuleManager mgr) {
		// Field initializers run before the constructor body, so filterListener, although declared
		// at the end of the class, is already set here.
		this.filterTextProperty.addListener(this.filterListener);
		this.controller = controller;
		this.mgr = mgr;
		this.ctx = controller.ctx;
		this.addChangeListeners();
	}

	/**
	 * One Runnable instance is kept so that every change hands the same calculator to
	 * runCollectively.
	 */
	private Runnable proposalCalculator = () -> calculateProposals();
	
	/**
	 * Invalidation listener that initiates the proposal calculation. The calculation 
	 * does not start immediately to avoid unnecessary calculations. The delay is set to
	 * a short period of time that allows to ignore some short selection changes.
	 */
	final InvalidationListener changeListener = o -> ExecutionEngine.runCollectively(150, proposalCalculator);

	/**
	 * When null, the properties are taken from the base type instead of a selected type.
	 */
	private MMComponentProposal selectedProposal;
	
	private void addChangeListeners() {
		this.mgr.baseTd.addListener(changeListener);
		this.controller.selected.addListener(changeListener);
	
		if(this.mgr.getBaseType() == null) {
			// in case of null base type for sure invalidation will not have an effect
			this.changeListener.invalidated(null);
		}
	}

	/**
	 * Removes the change listeners setup for proposal calculation.
	 */
	void dispose() {
		this.mgr.baseTd.removeListener(this.changeListener);
		this.controller.selected.removeListener(this.changeListener);
	}

	public TypeDefinition getBaseType() {
		return this.baseType.get();
	}

	public void setBaseType(TypeDefinition td) {
		this.baseType.set(td);
	}

	/**
	 * Proposals resulting in a base type leave the selection unchanged. Properties are collected
	 * again only when p is null or its type is a different instance than the type of the previous
	 * selection (or the base type if nothing was selected).
	 */
	public void setSelectedProposal(MMComponentProposal p) {
		TypeDefinition td = p != null ? p.getResultingType() : null;
		if(td == null || !td.isBaseType()) {
			TypeDefinition std = this.selectedProposal != null ?
					this.selectedProposal.getResultingType() :
						this.getBaseType();
					this.selectedProposal = p;
					if(td == null || std != td) {
						this.collectPropertiesOrRelations();
					}
		}
	}

	/**
	 * Is triggered when the rule manager's base type or the selected element
	 * changes. Triggers a new calculation of proposals. 
	 */
	private synchronized void calculateProposals() {
		// The finally block makes sure proposalsCalculated fires even if the calculation throws.
		try {
			// Cleared first so that collectRelatedTypes does not find the previous element's
			// selection and selects its first relation instead.
			this.selectedProposal = null;
			// The new proposals replace any filter snapshot taken from the previous element.
			this.unfilteredTypeOrRelations = null;

			// calculate/set the buttons
			controller.showFilterButton = false;
			controller.showFixValueButton = false;
			controller.showOptionalParamButton = false;
			controller.opsButtons.clear();

			TypeDefinition td = this.mgr.getBaseType();
			RuleElement element = this.controller.getSelected();
			// Added to the visited types in collectRelatedTypes, so relation paths are not offered
			// back to the parent type.
			this.reverseType = RuleSupport.getParentType(element); // might be null
			// derived type to be used for proposals, initialized extra since the
			// previous type still might be needed for the selected determination 
			TypeDefinition proposalType = null;

			// currently supported types: numeric, boolean & string, can be null if invalid
			IOperand forEquations = null;
			boolean forPlus = false;
			boolean forBoolean = false;
			boolean forMath = false;

			// A null type tester means no type filtering in any of the collectors.
			this.typeTester = RuleSupport.getTypeTester(element); // for type filter
			if (element == null) {
				// empty rule
				if (controller.getRuleText().isBlank()) {
					controller.showFilterButton = td != null;
					controller.showFixValueButton = true;
					forEquations = new BooleanOperand(false); // can be dummy
				}
			} else if (element instanceof Placeholder) {
				Placeholder marker = (Placeholder) element;
				controller.showFixValueButton = IBaseTypeDefinition.class
						.isAssignableFrom(marker.typeTester.requiredType);
				// Purposes 1, 4 and 5 offer equation operators only when the marker requires a
				// boolean. Purpose 3 always offers them, and any other purpose offers none.
				switch (marker.purpose) {
				case Placeholder.PARAMETER:
				case Placeholder.OPTIONAL_PARAMETER:
					forEquations = this.checkBooleanMarker(marker);
					break;
				case Placeholder.EQUATION:
					forEquations = this.checkEquationType(element);
					break;
				case Placeholder.FILTER:
					forEquations = new BooleanOperand(false);
					break;
				case Placeholder.OPERATION:
					forEquations = this.checkBooleanMarker(marker);
					break;
				default:
					// offer nothing for this marker
					break;
				}
				proposalType = RuleSupport.getProposalType(element, true);
			} else {
				boolean isSegment = RuleSupport.isSegmentElement(element);
				// True here for every non-segment element. For segments it is recomputed below,
				// and is true only when no next segment follows.
				boolean isLast = element != null;
				if (isSegment) {
					controller.showFilterButton = element.inFilter == null; // allow filter adjustment
					RuleElement fktElement = element.getType() == Tokens.FUNCTION ? element :
						RuleSupport.isLastChainSegment(element) ? RuleSupport.getParamOwner(element) : null;
						if (fktElement != null) {
							Function fkt = (Function)fktElement.getAnalyzed();

							// how many optional params are possible?
							List<ParamDefinition> optionals = fkt.getOptionalParameter();
							if(!optionals.isEmpty()) {
								if(fkt.canHaveMultipleOptionalParams() || 
										fktElement.inBrackets.operation.entries.size() - fkt.getMandatoryParameters().size() < optionals.size()) {
									controller.showOptionalParamButton = true;
								}							
							}
						}
						controller.showFixValueButton = RuleSupport.isFirstChainSegment(element);
						isLast = element.nextSegment == null;
				}
				forEquations = this.checkEquationType(element);
				if (isLast) {
					IOperand path = element.getAnalyzed();
					if(path != null && element.nextSegment == null) {
						// Before an equation, the path itself decides which comparison operators
						// fit.
						if (RuleSupport.isBeforeEquation(element)) {
							forEquations = path;
						}
						if (path.isNumericType() || path.isStringType())
							forPlus = true;
						if (path.isNumericType())
							forMath = true;
						if (path.isBooleanType()
								|| RuleSupport.canProposeBoolean(element))
							forBoolean = true;
					}
				}
				proposalType = RuleSupport.getProposalType(element, false);
			}

			// Each inner list is one row of operator buttons. Equality comes first, then numeric
			// or string comparisons, then boolean operators, then plus and math.
			List<List<Tokens>> tokens = new ArrayList<>();
			// add equation operations
			if (forEquations != null) {
				tokens.add(Tokens.equalTokens);
				if (forEquations.isNumericSegment()) {
					tokens.add(Tokens.numTokens);
				} else if (forEquations.getSegmentType() == BaseTypeFactory
						.getStringType()) {
					tokens.add(Tokens.str1Tokens);
					tokens.add(Tokens.str2Tokens);
				}
			}
			if (forBoolean) {
				tokens.add(Tokens.booleanOperators);
			}
			List<Tokens> line = new ArrayList<>();
			if (forPlus)
				line.add(Tokens.PLUS);
			if (forMath) {
				line.addAll(Tokens.numericOperators);
			}
			if (!line.isEmpty())
				tokens.add(line);
			if(!tokens.isEmpty()) {
				controller.opsButtons.addAll(tokens);
			}

			// calculate the proposals
			if(proposalType != null)
				td = proposalType;
			this.setBaseType(td);
			List<MMComponentProposal> types;
			if(td == null) {
				// no base type: offer the defined types
				types = this.collectTypes();
			} else {
				// defined + related type definitions possible
				types = this.collectRelatedTypes();
			}

			FXRunner.run(() -> {
				controller.typeRelsProposalList.setAll(types);
			});

			// The first type becomes the selection, so the property list below is derived from it.
			this.selectedProposal = !types.isEmpty() ? types.get(0) : null;
			this.collectPropertiesOrRelations();
			// Without a base type, only the fixed type functions are offered.
			this.collectFunctions(td == null, element);

		} finally {
			this.proposalsCalculated.changed(); // inform about new proposals
		}
	}

	/**
	 * Checks whether the marker is for boolean filters and returns a 'false' operand.
	 * @param marker the marker to be checked
	 * @return 'false' operand there were Boolean expressions are expected. Or null
	 */
	private IOperand checkBooleanMarker(Placeholder marker) {
		if (marker.typeTester
				.checkRequiredType(BaseTypeFactory.getBooleanType())) {
			return new BooleanOperand(false);
		}
		return null;
	}

	/**
	 * After an equation, this returns the opposite operand if it is analyzed and error free,
	 * otherwise a boolean dummy. The first element in a filter also gets a boolean dummy.
	 * Otherwise it returns null, and no equation operators are shown.
	 */
	private IOperand checkEquationType(RuleElement element) {
		if(RuleSupport.isAfterEquation(element)) {
			IRuleElement opposite = RuleSupport.getOppositeEquationElement(element, false);
			if(opposite != null && !opposite.hasError() && opposite.getAnalyzed() != null) {
				return opposite.getAnalyzed();
			} 
			return new BooleanOperand(false);
		}
		if(RuleSupport.isFirstInFilter(element)){
			return new BooleanOperand(false); // dummy expression 
		}
		return null;
	}

	/**
	 * Collects only the possible defined types and thus returns no related type definitions.
	 * @return a list of available types
	 */
	private List<MMComponentProposal> collectTypes() {
		// Read-protected types and types rejected by the type tester are dropped. The result is
		// sorted by the proposal's natural order.
		List<MMComponentProposal> types = ctx
				.getMmm()
				.getMetaModel().types
				.stream()
				.filter(td -> td.getProtector() == null || td.getProtector().isReadEnabled())
				.filter(td -> this.typeTester == null
				|| this.typeTester.checkRequiredType(td))
				.map(td -> {
					MMComponentProposal proposal = new MMComponentProposal(td, td.getName());
					proposal.isTypeProposal = true;
					return proposal;
				}).sorted().collect(Collectors.toList());
		return types;
	}
	
	/**
	 * The list starts with the base type itself, if it passes the type tester, followed by the
	 * types reachable through its relations. Each type appears at most once.
	 */
	private LinkedList<MMComponentProposal> collectRelatedTypes() {
		LinkedList<MMComponentProposal> relations = new LinkedList<>();
		// Set of TDs to avoid infinite loops
		Set<TypeDefinition> types = new HashSet<TypeDefinition>();

		TypeDefinition td = this.getBaseType();
		if(td != null && !td.isBaseType()) {
			types.add(td);
			// if appropriate incl. the type that refers to the current td
			if(this.reverseType != null) {
				types.add(this.reverseType);
			}
			MMComponentProposal first = this.collectRelatedPaths(td, "", relations, types);
			if(first != null) {
				relations.addFirst(first);
			}
		}
		if(!relations.contains(this.selectedProposal) && !relations.isEmpty()) {
			this.setSelectedProposal(relations.get(0));
		}
		return relations;
	}

	/**
	 * Depth-first. Given A with relations b->B and c->C, B with d->D, and keyList yielding B then
	 * C, the container grows [D], [B,D], [C,B,D], and the caller then prepends A. The paths are
	 * "b", "b.d" and "c".
	 */
	private MMComponentProposal collectRelatedPaths(TypeDefinition td, String path, LinkedList<MMComponentProposal> container, Set<TypeDefinition> types) {
		MMComponentProposal proposal = null;
		if(td != null && !td.isBaseType()) {
			// relations cannot point to BaseTD
			boolean doit = this.typeTester == null; // no filtering
			if(this.typeTester != null) {
				for(PropertyDefinition pd : td.propDefs) {
					if(this.typeTester.checkRequiredType(pd.getType())) {
						doit = true;
						break;
					}
				}
			}

			if(doit) {
				proposal = new MMComponentProposal(td, path);
			}
			ListSortedMap<TypeDefinition, String> newTypes = new ListSortedMap<>();
			for(PropertyDefinition pd : td.propDefs) {
				TypeDefinition propType = pd.getType();
				// not base TD and not an access protected property
				if(!propType.isBaseType() && 
						!types.contains(propType) && 
						(pd.getProtector() == null || pd.getProtector().isReadEnabled())) {
					// a) not stackoverflow b) no cycle c) access allowed 
					String newPath = path + (!path.isEmpty() ? "." : "") + pd.getName();
					// Marked visited before descending, so a type reachable twice keeps only the
					// path found first.
					types.add(propType);
					newTypes.put(propType, newPath);
				}
			}
			for(TypeDefinition childTd : newTypes.keyList()) { 
				MMComponentProposal childProposal = this.collectRelatedPaths(childTd, newTypes.get(childTd), container, types);
				if(childProposal != null) {
					container.addFirst(childProposal);
				}
			}
		}
		return proposal;
	}

	private void collectPropertiesOrRelations() {

		List<MMComponentProposal> baseProps = new ArrayList<>();

		// Names are prefixed with the relation path, e.g. "b.d." + name, so the proposal text is
		// the full path.
		TypeDefinition td = this.selectedProposal != null ? this.selectedProposal.getResultingType() : this.baseType.get();
		String relationPath = this.selectedProposal != null ? this.selectedProposal.text : "";
		if(!relationPath.isBlank()) {
			// to collect the property  definition string in case of relations
			relationPath += ".";
		}
		
		if(td != null) {
			boolean showRels = this.selectedProposal != null && this.selectedProposal.isTypeProposal;
			for(PropertyDefinition pd : td.propDefs) {
				// With a proposal marked isTypeProposal, only relation properties are shown;
				// otherwise only base-typed ones.
				if(pd.getType().isBaseType() ^ showRels) { // logical XOR, all base pds or all relations
					if(pd.getProtector() == null || pd.getProtector().isReadEnabled()) {
						if(this.typeTester == null || this.typeTester.checkRequiredType(pd.getType())) {
							String name = pd.getName();
							baseProps.add(new MMComponentProposal(pd, relationPath + name, name));
						}
					}
				}
			}
			baseProps.sort(null);
		}

		FXRunner.run(() -> {
			if(baseProps != null && !baseProps.isEmpty()) {
				controller.propertiesProposalList.setAll(baseProps);
			} else {
				controller.propertiesProposalList.clear();
			}
		});
	}

	/**
	 * Collects function proposals either for type: all, asc, desc and single or for elements: 
	 * all allowed functions. 
	 * @param forTypes whether the type functions are to be collected
	 */
	private void collectFunctions(boolean forTypes, RuleElement element) {
		List<MMComponentProposal> functions = null;
		if(!forTypes) {
			functions = new ArrayList<>();
			for(Functions fkt : Functions.values()) {
				if(!this.isInParent(fkt) && this.isAllowed(fkt)) {
					functions.add(new MMComponentProposal(fkt));
				}
			}
		} else {
			// use a static functions list
			functions = this.collectTypeFunctions();
		}


		// create the groups (fixed order) using the grouped values map
		List<TreeItem<MMComponentProposal>> groups = new ArrayList<>();
		MapOfLists<FunctionGroups, MMComponentProposal> groupedFunctions = new MapOfLists<>();

		// Groups the functions by their function group.
		functions.stream().forEach(p -> groupedFunctions.getList(p.function.group).add(p));

		// Groups follow the enum's declaration order, and groups without functions are omitted.
		List.of(FunctionGroups.values()).stream().filter(g -> groupedFunctions.containsKey(g)).forEach(g -> {
			TreeItem<MMComponentProposal> item = new TreeItem<>(new MMComponentProposal(g));
			groups.add(item);

			item.getChildren().setAll(groupedFunctions.getList(g).stream().map(p -> new TreeItem<>(p)).collect(Collectors.toList()));
		});

		// The flat list is sorted independently of the grouped tree.
		List<MMComponentProposal> sortedFunctions = functions.stream().sorted().collect(Collectors.toList());

		// create the proposal grouping
		FXRunner.run(() -> {
			controller.functionsProposalRoot.getChildren().setAll(groups);
			controller.functionsProposalList.setAll(sortedFunctions);
		});
	}

	private List<MMComponentProposal> collectTypeFunctions() {
		List<Functions> typeFunctions = Arrays.asList(Functions.ALL_ELEMENTS, Functions.ASCENDING, Functions.DESCENDING, Functions.SINGLE);
		return typeFunctions.stream().map(f -> new MMComponentProposal(f)).collect(Collectors.toList());
	}

	private boolean isInParent(Functions fkt) {
		controller.getSelected();
		return false;
	}

	private boolean isAllowed(Functions fkt) {
		// A function is allowed when the type tester accepts its result type. FILTER, CONDITION
		// and INPUT additionally require a regular license.
		boolean good = this.typeTester == null || this.typeTester.checkRequiredType(fkt.createFunction().getResultingType());
		if(good) {
			if(fkt == Functions.FILTER || fkt == Functions.CONDITION || fkt == Functions.INPUT) {
				return AccessControlObservables.isRegularLicense();
			}
		}
		return good;
	}

	// EVENT HANDLER

	public final StringProperty filterTextProperty = new SimpleStringProperty("");
	
	private List<MMComponentProposal> unfilteredTypeOrRelations;
	private List<MMComponentProposal> unfilteredBaseProperties;
	private List<MMComponentProposal> unfilteredFunctions;
	
	private String filterText;
	
	/**
	 * Filtering is initiated by the property change listener. To prevent unnecessary filtering actions,
	 * the filtering is started with delay. The unfiltered lists are kept while a filter text is set and
	 * restored once the filter text is blank again.
	 */
	private Runnable filterer = () -> {
		
		List<MMComponentProposal> filteredTypeRels;
		List<MMComponentProposal> filteredProperties;
		List<MMComponentProposal> filteredFunctions;
		
		// The lists are captured once, at the first non-blank text. Later filters are applied to
		// that snapshot, so deleting characters widens the result again.
		if(!filterText.isBlank()) {
			if(unfilteredTypeOrRelations == null) {
				unfilteredTypeOrRelations = new ArrayList<>(controller.typeRelsProposalList);
				unfilteredBaseProperties = new ArrayList<>(controller.propertiesProposalList);
				unfilteredFunctions = new ArrayList<>(controller.functionsProposalList);
			}
			// This is a prefix match on the lower-cased label. filterText is already lower-cased
			// by the listener.
			filteredTypeRels = unfilteredTypeOrRelations.stream().filter(p -> p.label().toLowerCase()
					.startsWith(filterText)).collect(Collectors.toList());
			filteredProperties = unfilteredBaseProperties.stream().filter(p -> p.label().toLowerCase()
					.startsWith(filterText)).collect(Collectors.toList());
			filteredFunctions = unfilteredFunctions.stream().filter(p -> p.label().toLowerCase()
					.startsWith(filterText)).collect(Collectors.toList());
		} else {
			// A blank text restores the snapshot and clears it, so the next filter takes a fresh
			// one.
			if(unfilteredTypeOrRelations == null) {
				// nothing has been filtered, nothing to restore
				return;
			}
			filteredTypeRels = unfilteredTypeOrRelations;
			filteredProperties = unfilteredBaseProperties;
			filteredFunctions = unfilteredFunctions;
			unfilteredTypeOrRelations = null;
			unfilteredBaseProperties = null;
			unfilteredFunctions = null;
		}
		
		FXRunner.run(() -> {
			controller.typeRelsProposalList.setAll(filteredTypeRels);
			controller.propertiesProposalList.setAll(filteredProperties);
			controller.functionsProposalList.setAll(filteredFunctions);
		});

	};
	
	private ChangeListener<String> filterListener = (o, old, filter) -> {
		// Lower-cased once here, before the delayed filtering, which waits longer than the
		// proposal calculation (300 vs 150).
		filterText = filter.toLowerCase();
		ExecutionEngine.runCollectively(300, filterer);
	};
}
