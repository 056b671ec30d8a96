/*
 * Collects the string names shared by the projects package: file and directory names, hash
 * algorithm names, JSON keys for package metadata and publish results, and status words. Constants
 * without the public modifier are visible only to classes in this package, while the public ones
 * can be read from anywhere. Several values double as JSON keys, so changing a value changes what
 * is written to and read from stored JSON, not just a name in code.
 */
package com.brilabex.projects;

public class ProjectConstants {

	static final String ENTITY_FILE_NAME = "Entities.xml";
	static final String ENTITY_DIR = "Entities";
	public static final String SHA256_ALGO = "SHA256";
	public static final String MD5_ALGO = "MD5";
	static final String PROJECTS = "projects";
	static final String EXTENSIONS = "extensions";
	public static final String SHA_EXT = ".sha";
	public static final String DEPENDENCY_JSON = "dependency.json";
	public static final String DEPENDENCY_SHA = "dependency.sha";
	public static final String DISPLAY_NAME = "displayName";
	public static final String PACKAGE_TYPE = "packageType";
	static final String PLATFORM = "platform";
	public static final String DEPENDENCIES = "dependencies";
	static final String XML = "xml";
	public static final String BRILABEX_EXTENSION = "brilabex-extension";
	static final String SOLUTIONZIP = "solutionZIP";
	static final String DEPENDENCYJSON = "dependencyJSON";
	static final String SOLUTIONSHA = "solutionSHA";
	static final String DEPENDENCYSHA = "dependencySHA";
	public static final String TARGET_PLATFORM_MIN_VERSION = "targetPlatformMinVersion";
	static final String RESERVED_GROUPID = "legacy";
	/**
	 * These keys name the fields that ProjectPublishResult writes inside the PUBLISH_RESULT
	 * wrapper. That class also spells some of the same keys as literal strings, so a changed value
	 * here must be matched there or the two will address different fields.
	 */
	static final String PUBLISH_RESULT = "publishResult";
	static final String PUBLISH_STATUS = "status";
	static final String PUBLISH_SUCCESS = "Publish Success";
	static final String PACKAGE_SUCCESS = "Package Success";
	static final String PUBLISH_FAILED = "Failed";
	static final String PUBLISH_MSG = "message";
	static final String PUBLISHED_AT = "publishedAt";
	static final String PACKAGED_AT = "packagedAt";
	static final String PUBLISHED_VERSION = "publishedVersion";
	static final String PACKAGED_VERSION = "packagedVersion";
	public static final String PACKAGE_METADATA = "packageMetadata";
	public static final String PROJECT_TYPE = "projectType";
	static final String PUBLISH_STATUS_CODE = "statusCode";
	static final String SOLUTION_DIR = "solutionDirectory";
	public static final String IS_PUBLISHED = "isPublished";
	public static final String SOLUTION_EXISTS = "solutionExists";
	public static final String UPLOAD_SHA = "uploadSHA";
	public static final String UPLOAD_ZIP = "uploadZIP";
	public static final String CREATED_BY = "createdBy";
	public static final String BRILABEX = "BrilaBex";
	/**
	 * ProjectStructure uses NAME both as the project name key in its JSON and to read each
	 * dependent's name. It uses DEPENDENCY as the type of the single item that groups dependent
	 * projects.
	 */
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String DEPENDENCY = "Dependency";

}
