/*
 * Spring registers this empty class as a bean; it has no members.
 */
package c.a.b.service;

import org.springframework.stereotype.Component;

@Component
public class FileConstant {
}
