package com.lanrarix.web.service.rest.render;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The data merged with the template: a JSON object, or XML.
 */
@Schema(name = "Data", type = "object", description = "The data to merge with the template, in JSON or XML.")
public class Data {
}
