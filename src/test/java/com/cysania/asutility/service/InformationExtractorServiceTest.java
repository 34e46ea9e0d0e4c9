/*
 * Tests InformationExtractorService and InformationExtractor against a hand-built
 * getMemberHierarchies answer, with no server involved. Each test parses HIERARCHIES and passes
 * the document to the service, or passes the string to convertASResponseStrToObj. It then checks
 * the beans built from it: key columns and their table, the root member, and the and/or condition
 * tree with operators as SQL symbols and operands as IN lists. It also checks the SQL condition,
 * unique columns across levels and dimensions, and the root-member map.
 */
package com.cysania.asutility.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysania.asutility.ascs.XMLUtils;
import com.cysania.asutility.extractor.InformationExtractor;
import com.cysania.asutility.extractor.beans.HierarchyConditionInfo;
import com.cysania.asutility.extractor.beans.Level;
import com.cysania.asutility.extractor.beans.LevelAttribute;
import com.cysania.asutility.extractor.beans.RootMemberInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * HIERARCHIES holds two dimensions. Product Line has root P0, an and of a STATUS test with an or
 * of PRICE and SIZE tests, one SQL condition, and the levels Category and Item. Region has root
 * R0, a lone ACTIVE test, no SQL condition and the level Country.
 */
class InformationExtractorServiceTest {

	/** A getMemberHierarchies answer as the AS sends it: no whitespace between elements. */
	static final String HIERARCHIES = "<Dimensions>"
			+ "<Dimension name=\"Product Line\"><Member qname=\"All Products\" memberID=\"P0\">"
			+ "<ColumnConditions><and>"
			+ "<ColumnCondition><Column name=\"STATUS\" tableName=\"PRODUCT\"/><Operator>Equal</Operator>"
			+ "<Operand valueType=\"String\"><Value>A</Value><Value>B</Value></Operand></ColumnCondition>"
			+ "<or><ColumnCondition><Column name=\"PRICE\" tableName=\"PRODUCT\"/><Operator>GreaterOrEqual</Operator>"
			+ "<Operand valueType=\"Integer\"><Value>5</Value></Operand></ColumnCondition>"
			+ "<ColumnCondition><Column name=\"SIZE\" tableName=\"PRODUCT\"/><Operator>NotIn</Operator>"
			+ "<Operand valueType=\"Integer\"><Value>1</Value><Value>2</Value></Operand></ColumnCondition></or>"
			+ "</and></ColumnConditions>"
			+ "<SQLConditions><SQLCondition><SQLFragment>PRODUCT.BRAND_ID = BRAND.ID</SQLFragment>"
			+ "<SecondaryTables><Table name=\"BRAND\"/><Table name=\"VENDOR\"/></SecondaryTables></SQLCondition></SQLConditions>"
			+ "<LevelGroups>"
			+ "<LevelGroup name=\"Category\"><KeyColumns><Column name=\"CATEGORY_ID\" tableName=\"CATEGORY\" type=\"Integer\"/></KeyColumns></LevelGroup>"
			+ "<LevelGroup name=\"Item\"><KeyColumns><Column name=\"ITEM_ID\" tableName=\"PRODUCT\" type=\"Integer\"/>"
			+ "<Column name=\"CATEGORY_ID\" tableName=\"PRODUCT_MAP\" type=\"Integer\"/></KeyColumns></LevelGroup>"
			+ "</LevelGroups></Member></Dimension>"
			+ "<Dimension name=\"Region\"><Member qname=\"World\" memberID=\"R0\">"
			+ "<ColumnConditions><ColumnCondition><Column name=\"ACTIVE\" tableName=\"STORE\"/><Operator>NotEqual</Operator>"
			+ "<Operand valueType=\"String\"><Value>N</Value></Operand></ColumnCondition></ColumnConditions>"
			+ "<LevelGroups><LevelGroup name=\"Country\"><KeyColumns><Column name=\"COUNTRY\" tableName=\"STORE\" type=\"String\"/></KeyColumns></LevelGroup></LevelGroups>"
			+ "</Member></Dimension></Dimensions>";

	/**
	 * Sorting makes the assertions independent of the order in which the service returns columns.
	 */
	static List<String> names(List<LevelAttribute> columns) {
		List<String> names = new ArrayList<String>();
		for (LevelAttribute column : columns) {
			names.add(column.getColumnname());
		}
		names.sort(null);
		return names;
	}

	@Test
	void nullSettingsReadModelProperties() throws Exception {
		// The expected map is built from the resource file. The Properties constructor and the Map
		// constructor, each given null, must both yield exactly these entries.
		Properties file = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/applicationProps/model.properties")) {
			file.load(in);
		}
		Map<String, String> expected = new HashMap<String, String>();
		for (String key : file.stringPropertyNames()) {
			expected.put(key, file.getProperty(key));
		}
		assertEquals(expected, new InformationExtractorService((Properties) null).infoExtractor.getModel_prop());
		assertEquals(expected, new InformationExtractorService((Map<String, String>) null).infoExtractor.getModel_prop());
	}

	@Test
	void levelDetailsFromHierarchyDocument() throws Exception {
		InformationExtractorService service = new InformationExtractorService((Properties) null);
		Document doc = XMLUtils.parseXMLString(HIERARCHIES);
		// "PRODUCT LINE" here and "product line" below both find Product Line, so the dimension
		// lookup ignores case.
		Level item = service.getLevel("PRODUCT LINE", "Item", doc);

		// the table of the first key column, the columns sorted by name
		assertEquals("PRODUCT", item.getTableName());
		// CATEGORY_ID sorts before ITEM_ID even though ITEM_ID is listed first. So the table
		// PRODUCT comes from the first listed column, not the first sorted one.
		assertEquals("CATEGORY_ID", item.getColumnList().get(0).getColumnname());
		assertEquals("ITEM_ID", item.getColumnList().get(1).getColumnname());
		assertEquals("Integer", item.getColumnList().get(1).getColumnType());
		assertEquals("All Products", item.getHierarchyRootName());
		assertEquals("P0", item.getHierarchyRootID());

		// The and node has two children. The first is a STATUS leaf where Equal becomes " = " and
		// the string values are quoted as ('A','B'). The second is an or node whose leaves map
		// GreaterOrEqual to " >= " and NotIn to " NOT IN ", with integer values left unquoted.
		HierarchyConditionInfo and = item.getHierarchyConditionInfo();
		assertEquals("and", and.getConditionalOperator());
		HierarchyConditionInfo status = and.getHierarchyconditionList().get(0);
		assertNull(status.getConditionalOperator());
		assertEquals("STATUS", status.getColumnName());
		assertEquals("PRODUCT", status.getTableName());
		assertEquals(" = ", status.getOperator());
		assertEquals("('A','B')", status.getOperandValues());
		HierarchyConditionInfo or = and.getHierarchyconditionList().get(1);
		assertEquals("or", or.getConditionalOperator());
		assertEquals(" >= ", or.getHierarchyconditionList().get(0).getOperator());
		assertEquals("(5)", or.getHierarchyconditionList().get(0).getOperandValues());
		assertEquals(" NOT IN ", or.getHierarchyconditionList().get(1).getOperator());
		assertEquals("(1,2)", or.getHierarchyconditionList().get(1).getOperandValues());

		assertEquals("PRODUCT.BRAND_ID = BRAND.ID", item.getHierarchySqlExpression().getSqlExpression());
		assertEquals(Arrays.asList("BRAND", "VENDOR"), item.getHierarchySqlExpression().getSecondaryTableNames());

		// each call hands back its own copy
		item.getColumnList().clear();
		// Clearing the first result's column list must not affect the next call, which returns a
		// new Level with both columns.
		Level again = service.getLevel("product line", "Item", doc);
		assertNotSame(item, again);
		assertEquals(2, again.getColumnList().size());
	}

	@Test
	void leafConditionRootFromResponseString() throws Exception {
		InformationExtractor extractor = new InformationExtractor((Properties) null);
		// a dimension without a name is kept under a null key
		extractor.convertASResponseStrToObj(HIERARCHIES.replace("</Dimensions>", "<Dimension><Member memberID=\"X\"/></Dimension></Dimensions>"));
		assertTrue(extractor.getDimensionList().containsKey(null));
		// Region's lone ColumnCondition has no and/or wrapper, so the root is itself a leaf with
		// no child list. NotEqual maps to " <> ". With no SQLConditions element, the SQL
		// expression is null.
		Level country = extractor.getLevel("region", "Country");
		HierarchyConditionInfo active = country.getHierarchyConditionInfo();
		assertNull(active.getHierarchyconditionList());
		assertEquals("ACTIVE", active.getColumnName());
		assertEquals(" <> ", active.getOperator());
		assertEquals("('N')", active.getOperandValues());
		assertNull(country.getHierarchySqlExpression());
	}

	@Test
	void uniqueColumnsAcrossLevelsAndDimensions() throws Exception {
		InformationExtractorService service = new InformationExtractorService((Properties) null);
		Document doc = XMLUtils.parseXMLString(HIERARCHIES);
		// Columns are gathered from every level of a dimension without duplicates, so CATEGORY_ID
		// appears once although both Category and Item list it. With a list of dimensions, names
		// match ignoring case, and the unknown Time adds nothing.
		assertEquals(Arrays.asList("CATEGORY_ID", "ITEM_ID"), names(service.getAllUniqueColumnName("Product Line", doc)));
		assertEquals(Arrays.asList("CATEGORY_ID", "COUNTRY", "ITEM_ID"),
				names(service.getAllUniqueColumnName(Arrays.asList("product line", "REGION", "Time"), doc)));
		List<String> only = service.getAllUniqueColumnNameOnly("Region", doc);
		assertEquals(Arrays.asList("COUNTRY"), only);

		// An unknown dimension gives an empty list from getAllUniqueColumnName but null from
		// getAllUniqueColumnNameOnly.
		assertTrue(service.getAllUniqueColumnName("Time", doc).isEmpty());
		assertNull(service.getAllUniqueColumnNameOnly("Time", doc));
	}

	@Test
	void rootMemberInformationAfterConversion() throws Exception {
		InformationExtractorService service = new InformationExtractorService((Properties) null);
		// The root-member map is read after getLevel has processed the document. It holds one
		// entry per root, keyed by memberID: P0 and R0.
		service.getLevel("Region", "Country", XMLUtils.parseXMLString(HIERARCHIES));
		HashMap<String, RootMemberInfo> roots = service.getRootMemberInformation();
		assertEquals(2, roots.size());
		RootMemberInfo products = roots.get("P0");
		// P0's table is CATEGORY, the key-column table of its Category level, rather than PRODUCT
		// from its condition columns. R0 has no SQL condition, so its expression is null.
		assertEquals("CATEGORY", products.getTableName());
		assertEquals("and", products.getHierarchyConditionInfo().getConditionalOperator());
		assertEquals(Arrays.asList("BRAND", "VENDOR"), products.getSqlExpression().getSecondaryTableNames());
		RootMemberInfo world = roots.get("R0");
		assertEquals("STORE", world.getTableName());
		assertNull(world.getSqlExpression());
	}
}
