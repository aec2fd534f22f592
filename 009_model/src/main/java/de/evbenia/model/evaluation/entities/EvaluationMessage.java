/*
 * Enumerates the messages the evaluation layer reports. Each constant holds a resource key whose
 * prefix names its group: cover messages, editing, relating, view-level problems and evaluation
 * texts. getKey hands that key to the II18nMsg lookup, showAlways marks the few constants that
 * must always be shown, and text() exposes a lazily created JavaFX string property for each
 * constant.
 */
package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.IShowAlwaysMessage;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Enum constants are singletons, so the text property created in text() is shared by every user of
 * the same message.
 */
public enum EvaluationMessage implements II18nMsg, IShowAlwaysMessage {

	/**
	 * Each argument is the lookup key later returned by getKey, e.g. CannotEdit2 yields
	 * "EvaluationCoverMessages.CannotEdit2"; throughout this enum the key suffix repeats the
	 * constant name exactly.
	 */
	CannotEvaluate("EvaluationCoverMessages.CannotEvaluate"),
	CannotCreate("EvaluationCoverMessages.CannotCreate"),
	CannotDelete("EvaluationCoverMessages.CannotDelete"),
	LinkingFailed("EvaluationCoverMessages.LinkingFailed"),
	CannotDrop("EvaluationCoverMessages.CannotDrop"),
	CannotCopy("EvaluationCoverMessages.CannotCopy"),
	PasteRuleProblems("EvaluationCoverMessages.PasteRuleProblems"),
	CannotEdit("EvaluationCoverMessages.CannotEdit"),
	CannotEdit2("EvaluationCoverMessages.CannotEdit2"),
	WrongPath("EvaluationCoverMessages.WrongPath"),
	
	// editing problems
	InvalidPath("EvaluationEditingProblems.InvalidPath"),
	CannotCreate2("EvaluationEditingProblems.CannotCreate2"),
	NoResultingProperty("EvaluationEditingProblems.NoResultingProperty"),
	ToManyRelation("EvaluationEditingProblems.ToManyRelation"),
	NoWritePermission("EvaluationEditingProblems.NoWritePermission"),
	Protected("EvaluationEditingProblems.Protected"),

	MultipleCandidates("EvaluationEditingProblems.MultipleCandidates"),
	LeftIfMustBeRelation("EvaluationEditingProblems.LeftIfMustBeRelation"),
	RightIfMustBeText("EvaluationEditingProblems.RightIfMustBeText"),
	IfMustBeEquation("EvaluationEditingProblems.IfMustBeEquation"),
	IfNotForLineRules("EvaluationEditingProblems.IfNotForLineRules"),
	FixValueCannotBeCleared("EvaluationEditingProblems.FixValueCannotBeCleared"),
	FixValueIndexOutOfRange("EvaluationEditingProblems.FixValueIndexOutOfRange"),
	FixValueNotAMember("EvaluationEditingProblems.FixValueNotAMember"),
	CannotCreateAdditionalLineNotEditable("EvaluationEditingProblems.CannotCreateAdditionalLineNotEditable"),
	CannotCreateAdditionalNotWritable("EvaluationEditingProblems.CannotCreateAdditionalNotWritable"),
	CannotCreateAdditionalLinesToOne("EvaluationEditingProblems.CannotCreateAdditionalLinesToOne"),
	PathIsNegative("EvaluationEditingProblems.PathIsNegative"),
	ControlledPath("EvaluationEditingProblems.ControlledPath"),
	
	/**
	 * Lower-case constant names are kept as they stand, because the key suffix must repeat them
	 * character for character.
	 */
	uniqueElements("EvaluationEditingProblems.uniqueElements"),
	uniqueElementsContinue("EvaluationEditingProblems.uniqueElementsContinue"),

	// Relating problems
	NoResultingRelation("EvaluationRelatingProblems.NoResultingRelation"),
	IntermediateIsNotDependent("EvaluationRelatingProblems.IntermediateIsNotDependent"),
	NoCutAllowed("EvaluationRelatingProblems.NoCutAllowed"),
	MultipleParentCandidates("EvaluationRelatingProblems.MultipleParentCandidates"),
	CircleRelation("EvaluationRelatingProblems.CircleRelation"),
	AlreadyContained("EvaluationRelatingProblems.AlreadyContained"),
	CannotRelate("EvaluationRelatingProblems.CannotRelate"),
	CannotRelateBecause("EvaluationRelatingProblems.CannotRelateBecause"),
	notAMember("EvaluationRelatingProblems.notAMember"),
	controlledPathsExistMsg("EvaluationRelatingProblems.controlledPathsExistMsg"),
	controlledPathsMember("EvaluationRelatingProblems.controlledPathsMember"),
	occursIn("EvaluationRelatingProblems.occursIn"),

	// Viewlevel problems
	LineRuleNoBaseAllowed("EvaluationViewLevelProblems.LineRuleNoBaseAllowed"),
	LineRuleNoResultingType("EvaluationViewLevelProblems.LineRuleNoResultingType"),
	LineRuleNoFirstRelationFound("EvaluationViewLevelProblems.LineRuleNoFirstRelationFound"),
 	LineNotEditable("EvaluationViewLevelProblems.LineNotEditable"),
 	NoLineEditable("EvaluationViewLevelProblems.NoLineEditable"),
 	NoLineApplicable("EvaluationViewLevelProblems.NoLineApplicable"),
 	ColumnNotEditable("EvaluationViewLevelProblems.ColumnNotEditable"),
 	RelationNotEditable("EvaluationViewLevelProblems.RelationNotEditable"),
 	NoFiltersDefined("EvaluationViewLevelProblems.NoFiltersDefined"),

	// Evaluation errors
	NotADate("EvaluationTextes.NotADate"),
	UniqueNumberExpected("EvaluationTextes.UniqueNumberExpected"),
	NotANumber("EvaluationTextes.NotANumber"),
	DIV0("EvaluationTextes.DIV0"),
	RuleProblem("EvaluationTextes.RuleProblem"),
	
	Calculating("EvaluationTextes.Calculating");

	/**
	 * Holds the resource key, not the constant's identifier: this public field is separate from
	 * Enum.name(), so for DIV0 name() still returns "DIV0" while this field holds
	 * "EvaluationTextes.DIV0".
	 */
	public final String name;

	/**
	 * Stays null until text() is first called.
	 */
	private StringProperty text;

	private EvaluationMessage(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

	@Override
	public boolean showAlways() {
		// True for exactly four constants, controlledPathsExistMsg, uniqueElements, CircleRelation
		// and AlreadyContained; every other message returns false.
		return this==controlledPathsExistMsg || this==uniqueElements || this==CircleRelation || this==AlreadyContained;
	}
	
	public final StringProperty text() {
		// The property is created on the first call only, so constants whose text is never
		// requested carry none; refresh() runs once right after creation, and later calls return
		// the same instance.
		if(text==null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
		
	}
}
