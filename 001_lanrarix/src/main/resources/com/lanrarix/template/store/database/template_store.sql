-- The table of the DATABASE template store (com.lanrarix.template.store.database.OracleTemplateStore),
-- in the schema of the user that the lanrarix.localpool.database.template.store.* properties name.
-- One row a template: the context ('/' the root, '/a/b' for "a/b") and name as key; the original
-- (NULL when the original itself is the working form, a static PDF), the working form, the
-- serialized analysis and the thumbnail; sizes in bytes, times in milliseconds since 1970.
CREATE TABLE TEMPLATE_STORE (
	CONTEXT_PATH      VARCHAR2(1000) NOT NULL,
	TEMPLATE_NAME     VARCHAR2(255)  NOT NULL,
	ORIGINAL_CONTENT  BLOB,
	ORIGINAL_SIZE     NUMBER(19),
	ORIGINAL_MODIFIED NUMBER(19),
	WORKING_CONTENT   BLOB           NOT NULL,
	WORKING_SIZE      NUMBER(19)     NOT NULL,
	WORKING_MODIFIED  NUMBER(19)     NOT NULL,
	ANALYSIS          BLOB,
	THUMBNAIL         BLOB,
	CONSTRAINT TEMPLATE_STORE_PK PRIMARY KEY (CONTEXT_PATH, TEMPLATE_NAME)
);
