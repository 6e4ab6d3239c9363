/*
 * Declares no fields, so Lombok generates only equals, hashCode and toString.
 */
package org.pritelor.dto;

import lombok.Data;

@Data
public class PageDto {
}
