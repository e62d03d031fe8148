package ixnetra.net.serafah.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams a multipart/form-data body straight into the connection. Add fields and files in any
 * order, then call finish exactly once.
 */
public class MultipartUpload {
	private final String boundary;//separator between request parameters and binary data 
	private PrintWriter writer;
	private OutputStream outputStream;
	private HttpURLConnection connection;
	private String charset;
	
	/**
	 * This constructor initializes a new HTTP request with content type
	 * set to multipart/form-data
	 */
	public MultipartUpload(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// The boundary comes from the current time and must not occur inside any field value or
		// file content.
		boundary = "===" + System.currentTimeMillis() + "===";
		URL url = new URL(requestURL);
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		// Getting the output stream connects, so all request headers must be set before this line.
		outputStream = connection.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
				true);
	}

	/**
	 * Adds a form field to the request
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 */
	public void addField(String name, String value) {
		// Each part is a delimiter line, headers, a blank line, the content, then CRLF.
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
				.append("\r\n");
		writer.append("Content-Type: text/plain; charset=" + charset).append(
				"\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();
	}

	/**
	 * Adds a upload file section to the request
	 * 
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param uploadFile
	 *            a File to be uploaded
	 * @throws IOException
	 */
	public void addFile(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--" + boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName
						+ "\"; filename=\"" + fileName + "\"").append("\r\n");
		writer.append(
				"Content-Type: "
						+ URLConnection.guessContentTypeFromName(fileName))
				.append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		// Flush the header text before raw bytes go to the underlying stream, or they would be
		// written out of order.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();
		// This CRLF ends the file part, before the next delimiter.
		writer.append("\r\n");
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * 
	 * @return a list of Strings as response in case the server returned
	 *         status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();
		// the last part already ends with the line break that belongs to this delimiter
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();
		
		// checks server's status code first
		int status = connection.getResponseCode();
		// Any status other than 200 throws, including other 2xx codes. Response lines are returned
		// without line terminators.
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
			reader.close();
			connection.disconnect();
		} else {
			throw new IOException("Server returned non-OK status: " + status);
		}
		
		return response;
	}
}
