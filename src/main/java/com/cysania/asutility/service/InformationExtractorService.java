package com.cysania.asutility.service;

import com.cysania.asutility.extractor.InformationExtractor;
import com.cysania.asutility.extractor.beans.Level;
import com.cysania.asutility.extractor.beans.LevelAttribute;
import com.cysania.asutility.extractor.beans.RootMemberInfo;
import com.cysania.asutility.extractor.beans.TableJoin;
import com.cysania.asutility.extractor.constants.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * 		The middleware service class enables user to fetch the member information required in the API for Dimension Hierarchies.
 *
 */
public class InformationExtractorService {

	/** The information extractor instance */
	InformationExtractor	infoExtractor;

	/**
	 * Instantiates a new extractor service with the User Preferences specified in a Properties object.
	 * 
	 * @param prop 			Properties object containing User Preferences
	 * @throws Exception 
	 */
	public InformationExtractorService(Properties prop) throws Exception {
		// If the extractor cannot be built, the exception propagates and no service instance is
		// created.
		infoExtractor = new InformationExtractor(prop);
	}
	
	/**
	 * Instantiates a new extractor service with the User Preferences specified in a Map.
	 * 
	 * @param prop	Map containing user preferences
	 * @throws Exception 
	 */
	public InformationExtractorService(Map<String, String> prop) throws Exception {
		// Same as the Properties constructor, but the preferences come as a Map with the same
		// keys.
		infoExtractor = new InformationExtractor(prop);
	}
	
	/**
	 * Instantiates a new extractor service with the User Preferences as arguments
	 * 
	 * @param host				The name of host where AnalyticServer process is running
	 * @param port				The Port number of the AnalyticServer process
	 * @param userName			The user name used to connect
	 * @param password			The password of the user
	 * @param modelName			The name of the model
	 * @throws Exception
	 */
	public InformationExtractorService(String host, String port, String userName, 
			String password, String modelName) throws Exception {
		
		// The keys are the same property-file keys the other constructors read, so all three hand
		// the extractor input of the same shape. HashMap accepts null values, so a null argument
		// is stored as null rather than rejected here. The port stays a String.
		Map<String, String> prop = new HashMap<String, String>();
		prop.put(Constants.HOST, host);
		prop.put(Constants.PORT_NUM, port);
		prop.put(Constants.USR_NAME, userName);
		prop.put(Constants.MDL_NAME, modelName);
		prop.put(Constants.PSWD, password);
		
		infoExtractor = new InformationExtractor(prop);
	}
	
	/**
	 * This function calls the method in the extractor class to return the Level object for the requested level name.
	 * 	
	 * @param dimensionName 			Name of the dimension to which the Level belongs
	 * @param levelName 				Name of the Level for which the information is required
	 * @return							Level instance
	 * @throws Exception 
	 */
	public Level getLevel(String dimensionName, String levelName) throws Exception {
		// The conversion runs on every call, just before the lookup that reads its result. This
		// overload takes no document, so the extractor works from its own source for the
		// hierarchies.
		infoExtractor.convertMemberHierarchiesToObj();
		return infoExtractor.getLevel(dimensionName, levelName);
	}
	
	/**
	 * This function calls the method in the extractor class to return the Level object for the requested level name.
	 * 	
	 * @param dimensionName 			Name of the dimension to which the Level belongs
	 * @param levelName 				Name of the Level for which the information is required
	 * @param infoDOM 					The DOM document returned by the method getAllMemberHierarchies
	 * @return							Level instance
	 * @throws Exception 
	 */
	public Level getLevel(String dimensionName, String levelName, Document infoDOM) throws Exception {
		// The supplied document is converted instead. Fetching once with getAllMemberHierarchies
		// and passing the result lets several lookups share one document.
		infoExtractor.convertMemberHierarchiesToObj(infoDOM);
		return infoExtractor.getLevel(dimensionName, levelName);
	}

	/**
	 * This function calls the method in the extractor class to return the list of LevelAttribute objects, 
	 * which contains a unique list of columns for a dimension. 
	 * 
	 * @param dimensionName 			Name of the dimension
	 * @return							List of Member Attributes
	 * @throws Exception 
	 */
	public List<LevelAttribute> getAllUniqueColumnName(String dimensionName) throws Exception {
		// The conversion is repeated before each column lookup, as in getLevel.
		infoExtractor.convertMemberHierarchiesToObj();
		return infoExtractor.getAllUniqueColumnName(dimensionName);
	}
	
	/**
	 * This function calls the method in the extractor class to return the list of Columns, 
	 * which contains a unique list of columns for a dimension. 
	 * 
	 * @param dimensionName 			Name of the dimension
	 * @param infoDOM 					The DOM document returned by the method getAllMemberHierarchies
	 * @return							List of Member Attributes
	 * @throws Exception 
	 */
	public List<LevelAttribute> getAllUniqueColumnName(String dimensionName, Document infoDOM) throws Exception {
		infoExtractor.convertMemberHierarchiesToObj(infoDOM);
		return infoExtractor.getAllUniqueColumnName(dimensionName);
	}
	
	/**
	 * This function calls the method in the extractor class to return a list of unique columns belonging to the the specified dimensions.
	 * 
	 * @param listOfDimensions 			List of dimensions
	 * @param infoDOM 					The DOM document returned by the method getAllMemberHierarchies
	 * @return							List of Member Attributes
	 * @throws Exception 
	 */
	public List<LevelAttribute> getAllUniqueColumnName(List<String> listOfDimensions, Document infoDOM) throws Exception {
		// One conversion covers every dimension in the list. The lookup then gathers the unique
		// columns across all of them.
		infoExtractor.convertMemberHierarchiesToObj(infoDOM);
		return infoExtractor.getAllUniqueColumnName(listOfDimensions);
	}
	
	/**
	 * This function calls the method in the extractor class to return the list of unique columnName for a dimension
	 * 
	 * @param dimensionName 			Name of the dimension
	 * @return							List of column names
	 * @throws Exception 
	 */
	public List<String> getAllUniqueColumnNameOnly(String dimensionName) throws Exception {
		// The order is the same as the other lookups: convert first, then read the column names.
		infoExtractor.convertMemberHierarchiesToObj();
		return infoExtractor.getAllUniqueColumnNameOnly(dimensionName);
	}
	
	/**
	 * This function calls the method in the extractor class to return the list of unique columnName for a dimension
	 * 
	 * @param dimensionName 			Name of the dimension
	 * @param infoDOM 					The DOM document returned by the method getAllMemberHierarchies
	 * @return							List of column names
	 * @throws Exception 
	 */
	public List<String> getAllUniqueColumnNameOnly(String dimensionName, Document infoDOM) throws Exception {
		infoExtractor.convertMemberHierarchiesToObj(infoDOM);
		return infoExtractor.getAllUniqueColumnNameOnly(dimensionName);
	}
	
	
	/**
	 * Calls the extractor to retrieve the member hierarchy information.
	 * 
	 * @return 		DOM document containing the member hierarchy information.
	 * 
	 * @throws Exception
	 */
	public Document getAllMemberHierarchies() throws Exception {
		// The returned document is the one the infoDOM overloads expect as input.
		return infoExtractor.getAllMemberHierarchies();
	}
	
	/**
	 * Calls the extractor to resolve the given members. 
	 * 
	 * @param memberIDs 		the IDs of the members whose path information need to be retrieved.
	 * @param dimensionName		the name of the dimension to which the members belong
	 * @return					DOM document containing the resolution path of the member
	 * @throws Exception
	 */
	public Document getResolveMembers(List<String> memberIDs, String dimensionName) throws Exception {
		// This call and the search below do not convert first. They return the extractor's
		// document directly.
		return infoExtractor.getResolveMembers(memberIDs, dimensionName);

	}
	
	/**
	 * Calls the extractor to search members by name.
	 * 
	 * @param searchValues 		the member names to search for.
	 * @param dimName			the name of the dimension to which the members belong
	 * @param matchAnywhere		Specifies whether a member matches when its name contains the search value rather than equals it (case is ignored either way)
	 * @param searchLevel		the level to search in
	 * @return					DOM document containing the path of the matched members
	 * @throws Exception
	 */
	public Document searchMembersByNameMultipleQuery(List<String> searchValues, String dimName,
			boolean matchAnywhere, String searchLevel) throws Exception {
		return infoExtractor.searchMembersByNameMultipleQuery(searchValues, dimName, matchAnywhere, searchLevel);
	}
	
	/**
	 * Returns the table joins.
	 * 
	 * @return	HashMap containing the Table joins.
	 * @throws Exception
	 */
	public HashMap<String, TableJoin> getAllTableJoins() throws Exception	{
		// Unlike the level and column lookups, no conversion runs before this call.
		return infoExtractor.getAllTableJoins();
	}
	
	/**
	 * Returns the member information for all the root members
	 * 
	 * @return		Map of RootMemberInfo objects
	 * @throws Exception
	 */
	public HashMap<String, RootMemberInfo> getRootMemberInformation() throws Exception	{
		// No conversion runs here either. The result comes straight from the extractor.
		return infoExtractor.getRootMemberInformation();
	}
}
