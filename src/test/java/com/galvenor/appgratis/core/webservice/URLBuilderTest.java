/*
 * Checks the static helpers and the builder. encode uses form encoding: spaces become '+' and
 * other characters become UTF-8 percent escapes. parseQuery keeps values undecoded, gives "" to a
 * key without '=', drops empty pairs and splits only at the first '='. Parameters are appended
 * after the base query. A sorter lists the keys to keep, and '*' stands for the rest in insertion
 * order. With a cipher, the sorted parameters are encrypted into a single p parameter.
 */
package com.galvenor.appgratis.core.webservice;

import static org.junit.Assert.assertEquals;

import com.galvenor.appgratis.core.security.Cipher;

import java.net.MalformedURLException;

import org.junit.Test;

public class URLBuilderTest {

	@Test
	public void queriesAreEncodedParsedRawAndBuiltInTheSorterOrder() throws Exception {
		assertEquals("a+b%26c%3D%C3%A9", URLBuilder.encode("a b&c=é"));
		assertEquals("", URLBuilder.encode(null));
		assertEquals("{a=1, b=x%20y, flag=, c=d=e}", URLBuilder.parseQuery("a=1&b=x%20y&flag&&c=d=e").toString());

		URLBuilder builder = new URLBuilder("http://host/path?x=1");
		builder.addGETParameter("b", "2 3");
		builder.addGETParameter("a", "1");
		builder.addGETParameter("c", "&");
		builder.addGETParameter("a", "4");
		// Adding "a" twice keeps its first position, after b, but takes the later value 4.
		assertEquals("http://host/path?x=1&b=2+3&a=4&c=%26", builder.build(null, null).toString());
		// Keys the sorter does not name are dropped (c is gone), and a key named twice appears
		// once.
		assertEquals("http://host/path?x=1&a=4&b=2+3", builder.build(new URLSorter("a,b,a"), null).toString());
		assertEquals("http://host/path?x=1&c=%26&b=2+3&a=4", builder.build(new URLSorter("c,b,*"), null).toString());
		// An empty sorter keeps insertion order, the same as no sorter.
		assertEquals("http://host/path?x=1&b=2+3&a=4&c=%26", builder.build(new URLSorter(""), null).toString());

		String crypted = builder.build(new URLSorter("a"), new Cipher("key")).toString();
		// The encrypted text starts right after "p=" and decrypts to the sorted query "a=4", while
		// x=1 from the base stays readable.
		assertEquals("a=4", new Cipher("key").decrypt(crypted.substring("http://host/path?x=1&p=".length())));
		// With no added parameters, the cipher adds nothing to the URL.
		assertEquals("http://host/path", new URLBuilder("http://host/path").build(null, new Cipher("key")).toString());
	}

	@Test(expected = MalformedURLException.class)
	public void aBaseThatIsNoURLIsRefused() throws Exception {
		// An unknown scheme is refused when the builder is constructed, not when it builds.
		new URLBuilder("affxx://host/path");
	}
}
