/*
 * Starts a set of application components in priority order, defines a Person type with name and
 * age, and logs a user in. Each test writes an import scheme XML into a temporary folder and loads
 * it through ImportSchemeManager's initialize steps into an ImportDataManager. It then imports CSV
 * text or an .xls workbook. merge applies the imported root elements to the model and reports
 * every Person as "name=age" in sorted order, so expected strings don't depend on element order.
 */
package de.evbenia.importing.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Imports a small CSV file and a small .xls file through a mapping scheme into elements of the
 * meta model type "Person", the way the import controller does.
 */
class ImportDataManagerTest {

	/**
	 * Column A maps to name and column B to age, and %s takes mergeCriterion elements or an empty
	 * string; colSeparator is read back by the CSV test.
	 */
	private static final String SCHEME = "<importScheme version=\"3\" joinUnique=\"true\" colSeparator=\",\">\r\n"
			+ "  <type name=\"Person\">\r\n"
			+ "    <mapping id=\"1\" column=\"A\" path=\"name\"/>\r\n"
			+ "    <mapping id=\"2\" column=\"B\" path=\"age\"/>\r\n"
			+ "  </type>\r\n"
			+ "%s</importScheme>\r\n";

	@TempDir
	Path dir;

	private Environment env;
	private TypeDefinition person;

	/**
	 * A task whose execute does nothing, passed wherever import and merge take a task.
	 */
	private final Task task = new Task() {
		@Override
		public void execute() {
		}
	};

	@BeforeEach
	void setUp() throws Exception {
		env = new Environment(null);
		IApplicationComponent[] components = { new MetaModelManager(), new ModelKernelManager(),
				new ModelHistoryManager(), new VariablesManager(), new ElementEditingManager(),
				new AccessControlManager(), CurrentUserManager.getDefault() };
		// Every component is added before any is initialized.
		for (IApplicationComponent c : components)
			env.addComponent(c);
		// Sorting ascending by priority level sets the order of both initialize and start, which
		// runs only after all are initialized.
		Arrays.sort(components, Comparator.comparingDouble(IApplicationComponent::getPriorityLevel));
		for (IApplicationComponent c : components)
			c.initialize(env);
		for (IApplicationComponent c : components)
			c.start();

		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		person = new TypeDefinition();
		person.setName("Person");
		mmm.getMetaModel().addType(person);
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		new PropertyDefinition(person, "age", BaseTypeFactory.getIntegerType());
		// Ids are assigned after both properties exist.
		mmm.assignIds();

		AccessControlManager acm = (AccessControlManager) env.getComponent("AccessControlManager");
		CurrentUserManager cum = (CurrentUserManager) env.getComponent("CurrentUserManager");
		// A current user must be set before importing.
		cum.setCurrentUser(acm.initCurrentUser("tester"));
	}

	private ImportDataManager loadScheme(String mergeCriteria) throws Exception {
		File file = dir.resolve("scheme.xml").toFile();
		Files.writeString(file.toPath(), String.format(SCHEME, mergeCriteria));
		ImportScheme scheme = new ImportScheme(file);
		// The manager is built on the scheme before the scheme file is loaded.
		ImportSchemeManager schemeMgr = new ImportSchemeManager(env, scheme);
		scheme.load();
		// Type mappings, property mappings, merge criteria and then the mappings are initialized
		// in this order.
		schemeMgr.initializeTypeMappings();
		schemeMgr.initializePropertyMappings();
		schemeMgr.initializeMergeCriteria();
		schemeMgr.initializeMappings();
		return new ImportDataManager(schemeMgr);
	}

	private List<String> merge(ImportDataManager dataMgr) {
		new ImportModelMerger(dataMgr, env).applyToModel(dataMgr.getRootElements(), task);
		// The kernel is registered under the name "KernelManager".
		ModelKernelManager kMgr = (ModelKernelManager) env.getComponent("KernelManager");
		List<String> result = new ArrayList<>();
		for (TypedElement te : kMgr.getTypeManager(person).getElements()) {
			result.add(te.getProperty(person.getPropDef("name")).getValue() + "=" + te.getProperty(person.getPropDef("age")).getValue());
		}
		// Sorting makes the result independent of element order.
		Collections.sort(result);
		return result;
	}

	@Test
	void importsCsvFileThroughScheme() throws Exception {
		File csv = dir.resolve("persons.csv").toFile();
		Files.writeString(csv.toPath(), "Anna,34\nBen,27\n");
		ImportDataManager dataMgr = loadScheme("");

		// The scheme's column separator "," splits each line.
		dataMgr.importData(FileUtil.read(new FileInputStream(csv)), dataMgr.schemeMgr.scheme.colSeparator, task);

		// Two lines give two root elements.
		assertEquals(2, dataMgr.getRootElements().size());
		assertEquals("[Anna=34, Ben=27]", merge(dataMgr).toString());
	}

	@Test
	void mergeCriterionUpdatesExistingElement() throws Exception {
		// A Person "Anna" aged 30 already exists.
		addAnnaAged30();
		// Mapping id 1 is column A, so existing persons are matched by name.
		ImportDataManager dataMgr = loadScheme("  <mergeCriterion type=\"Person\" mappings=\"1\"/>\r\n");

		dataMgr.importData("Anna,34\nBen,27", ",", task);

		// Anna is found by her name and gets the new age, Ben is created
		assertEquals("[Anna=34, Ben=27]", merge(dataMgr).toString());
	}

	@Test
	void importsXlsFileThroughScheme() throws Exception {
		File xls = dir.resolve("persons.xls").toFile();
		// Dirk's age is the formula B1+1, so 41 + 1 = 42.
		writePersons(xls, "Carla", 41, "Dirk");
		ImportDataManager dataMgr = loadScheme("");

		// The workbook is opened with no password and read-only.
		try (Workbook wb = WorkbookFactory.create(xls, null, true)) {
			dataMgr.importData(wb, task);
		}

		assertEquals(2, dataMgr.getRootElements().size());
		assertEquals("[Carla=41, Dirk=42]", merge(dataMgr).toString());
	}

	@Test
	void secondXlsFileEvaluatesItsOwnFormulas() throws Exception {
		File first = dir.resolve("first.xls").toFile();
		File second = dir.resolve("second.xls").toFile();
		writePersons(first, "Carla", 41, "Dirk");
		// The second file gives Eva 50 and Fritz 51.
		writePersons(second, "Eva", 50, "Fritz");
		ImportDataManager dataMgr = loadScheme("");

		try (Workbook wb = WorkbookFactory.create(first, null, true)) {
			dataMgr.importData(wb, task);
		}
		try (Workbook wb = WorkbookFactory.create(second, null, true)) {
			dataMgr.importData(wb, task);
		}

		// Only the second file's rows appear, and Fritz=51 shows B1 was read from the second
		// workbook, not the first's 41.
		assertEquals("[Eva=50, Fritz=51]", merge(dataMgr).toString());
	}

	@Test
	void refreshRunsAgainAfterFailedRefresh() throws Exception {
		addAnnaAged30();
		// Criteria on mapping 1 (name) and mapping 2 (age) both apply to Person.
		ImportDataManager dataMgr = loadScheme("  <mergeCriterion type=\"Person\" mappings=\"1\"/>\r\n"
				+ "  <mergeCriterion type=\"Person\" mappings=\"2\"/>\r\n");

		// two fitting merge criteria make the refresh fail
		assertThrows(EvaluationException.class, () -> dataMgr.importData("Anna,34", ",", task));
		// Dropping the age criterion leaves matching by name only, and the same manager imports
		// again.
		dataMgr.schemeMgr.scheme.mergeCriteria.remove(1);
		dataMgr.importData("Anna,34\nBen,27", ",", task);

		assertEquals("[Anna=34, Ben=27]", merge(dataMgr).toString());
	}

	private void addAnnaAged30() throws Exception {
		ModelKernelManager kMgr = (ModelKernelManager) env.getComponent("KernelManager");
		((ModelHistoryManager) env.getComponent("HistoryManager")).startCreateTransaction(false);
		TypedElement anna = kMgr.getTypeManager(person).newElement();
		PropertyHandler.setOrRelate(anna, person.getPropDef("name"), new StringElement("Anna"), null, true, false);
		PropertyHandler.setOrRelate(anna, person.getPropDef("age"), new IntegerElement(30), null, true, false);
	}

	/**
	 * Row 0 holds name1 and age1, and row 1 holds name2 with age B1+1, that is age1 + 1; columns 0
	 * and 1 are A and B of the scheme.
	 */
	private static void writePersons(File xls, String name1, int age1, String name2) throws Exception {
		try (Workbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(xls)) {
			Sheet sheet = wb.createSheet("persons");
			Row row = sheet.createRow(0);
			row.createCell(0).setCellValue(name1);
			row.createCell(1).setCellValue(age1);
			row = sheet.createRow(1);
			row.createCell(0).setCellValue(name2);
			row.createCell(1).setCellFormula("B1+1");
			wb.write(out);
		}
	}
}
