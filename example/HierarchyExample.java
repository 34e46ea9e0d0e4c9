// Example caller of InformationExtractorService, with the settings in applicationProps/model.properties.
// With the analytic-server stand-in running (java stubs/AnalyticServer.java) and the project built:
// java -cp "target/classes:target/dependency/*" example/HierarchyExample.java "Product Line" Item P111,P12,X9 cola,juice

import com.cysania.asutility.extractor.beans.ColumnJoins;
import com.cysania.asutility.extractor.beans.HierarchyConditionInfo;
import com.cysania.asutility.extractor.beans.HierarchySQLExpression;
import com.cysania.asutility.extractor.beans.Level;
import com.cysania.asutility.extractor.beans.LevelAttribute;
import com.cysania.asutility.extractor.beans.RootMemberInfo;
import com.cysania.asutility.extractor.beans.TableJoin;
import com.cysania.asutility.service.InformationExtractorService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the InformationExtractorService queries for one dimension and level from the command line
 * and prints each answer to standard output: the level bean, the unique columns, the root members,
 * resolved members, name searches and table joins.
 */
public class HierarchyExample {

	/**
	 * Reads four arguments in order: dimension, level name, comma-separated member IDs and
	 * comma-separated name fragments. With fewer than four, the array access throws before any
	 * service call.
	 */
	public static void main(String[] args) throws Exception {
		String dimension = args[0];
		String levelName = args[1];
		// For example, "P111,P12,X9" splits into three IDs. An empty argument gives a list holding
		// one empty string.
		List<String> memberIDs = Arrays.asList(args[2].split(","));
		List<String> names = Arrays.asList(args[3].split(","));
		// The cast chooses the Properties constructor. The service test shows that null settings
		// load applicationProps/model.properties.
		InformationExtractorService service = new InformationExtractorService((Properties) null);

		Level level = service.getLevel(dimension, levelName);
		System.out.println("Level " + level.getLevelName() + " of root " + level.getHierarchyRootName() + " ("
				+ level.getHierarchyRootID() + "), table " + level.getTableName());
		for (LevelAttribute column : level.getColumnList()) {
			System.out.println("  key column " + column.getColumnname() + " " + column.getColumnType());
		}
		printCondition("  ", level.getHierarchyConditionInfo());
		HierarchySQLExpression sql = level.getHierarchySqlExpression();
		// A level can have no SQL condition; Region's Country level in the service test gets null.
		// That is why this is guarded and the condition tree is handed to printCondition, which
		// returns on null.
		if (sql != null) {
			System.out.println("  SQL " + sql.getSqlExpression() + ", secondary tables " + sql.getSecondaryTableNames());
		}

		System.out.println("Unique columns of " + dimension + ": " + service.getAllUniqueColumnNameOnly(dimension));
		for (Map.Entry<String, RootMemberInfo> root : service.getRootMemberInformation().entrySet()) {
			System.out.println("Root member " + root.getKey() + ": first table " + root.getValue().getTableName());
		}

		System.out.println("Resolved " + memberIDs + ":");
		printMembers(service.getResolveMembers(memberIDs, dimension).getDocumentElement());

		// The "*" namespace wildcard matches the response element in any namespace. The loop pairs
		// the i-th response with the i-th name, so it depends on the responses arriving in the
		// order of the names.
		NodeList answers = service.searchMembersByNameMultipleQuery(names, dimension, true, null)
				.getElementsByTagNameNS("*", "getQueryResultsResponse");
		for (int i = 0; i < answers.getLength(); i++) {
			System.out.println("Members whose name contains " + names.get(i) + ":");
			printMembers((Element) answers.item(i));
		}

		// Each join prints its cardinality texts, its relation code and whether the target table
		// is required. It then prints each column pair as source.column, operator, target.column.
		for (TableJoin join : service.getAllTableJoins().values()) {
			System.out.println("Join " + join.getJoinKey() + ": " + join.getJoinCardinal().getSource() + " to "
					+ join.getJoinCardinal().getTarget() + " (relation " + join.getJoinCardinal().getJoinRelation()
					+ "), target required: " + join.isTableRequiredForQuery());
			for (ColumnJoins column : join.getColumnJoinsList()) {
				System.out.println("  " + join.getSourceTable() + "." + column.getSourceColumnName() + column.getOperator()
						+ join.getTargetTable() + "." + column.getTargetColumnName() + " (" + column.getDataType() + ")");
			}
		}
	}

	/**
	 * Recursive printer. A node with no child list is a leaf, printed as table.column, operator
	 * and operands, for example PRODUCT.STATUS = ('A','B'). Any other node prints its and/or word,
	 * then each child two spaces deeper.
	 */
	static void printCondition(String indent, HierarchyConditionInfo condition) {
		if (condition == null) {
			return;
		}
		if (condition.getHierarchyconditionList() == null) {
			System.out.println(indent + condition.getTableName() + "." + condition.getColumnName()
					+ condition.getOperator() + condition.getOperandValues());
		} else {
			System.out.println(indent + condition.getConditionalOperator());
			for (HierarchyConditionInfo part : condition.getHierarchyconditionList()) {
				printCondition(indent + "  ", part);
			}
		}
	}

	static void printMembers(Element answer) {
		// getElementsByTagName searches all descendants, so nested Member elements are printed
		// too. Attributes that are absent print as empty strings.
		NodeList members = answer.getElementsByTagName("Member");
		for (int i = 0; i < members.getLength(); i++) {
			Element member = (Element) members.item(i);
			System.out.println("  " + member.getAttribute("ID") + " " + member.getAttribute("fullPath") + " (level "
					+ member.getAttribute("levelName") + ")");
		}
	}
}
