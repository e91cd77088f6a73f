package com.dravaza.englishgrammar.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches a URL and parses its body as one JSON object. */
public class JSONParser {

	public JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
		try (InputStream in = new URL(url).openStream();
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(scanner.hasNext() ? scanner.next() : "");
		}
	}
}
