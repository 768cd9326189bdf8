/*
 * Models a server response that Gson fills by field name, so the private field names must match
 * the JSON keys. validate walks the tree and throws InvalidDataException at the first missing
 * required field. Which fields are required depends on the method string and on the result code.
 * The message names the field by its dotted path, such as "result.product[2].id == null".
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.Locale;

class JSONResponse {
	/**
	 * Returned by Result.getCode when code is absent or not an integer, so it never collides with
	 * the success value 0.
	 */
	public static final int INVALID_DATA_CODE = -1;
	
	private String api_version;
	private String identifier;
	private String method;
	private Result result;
	
	/**
	 * Example: parent "result" and name "code" give the message "result.code == null".
	 */
	private static void notNull(Object o, String parent, String name) throws InvalidDataException {
		if(o == null) {
			String m = String.format("%s == null", concat(parent, name));
			throw new InvalidDataException(m);
		}
	}
	
	/**
	 * A null parent marks a top-level field, so the name appears without a prefix.
	 */
	private static String concat(String parent, String name) {
		return parent != null ? parent + "." + name : name;
	}
	
	public String getApiVersion() {
		return api_version;
	}
	
	public String getRequestId() {
		return identifier;
	}
	
	public String getMethod() {
		return method;
	}
	
	public Result getResult() {
		return result;
	}
	
	public void validate() throws InvalidDataException {
		notNull(api_version, null, "api_version");
		notNull(identifier, null, "identifier");
		notNull(method, null, "method");
		// Checked before result.validate so that call never runs on a null result.
		notNull(result, null, "result");
		result.validate(method, "result");
	}
	
	public static class Result {
		private String code;
		private String message;
		private String txid;
		private String receipt;
		private Product[] product;
		
		/**
		 * The code stays a string and is parsed on every call; for example "7" gives 7, while "x"
		 * or null gives -1.
		 */
		public int getCode() {
			int ret = INVALID_DATA_CODE;
			if(code != null) {
				try {
					ret = Integer.parseInt(code);
				} catch(NumberFormatException ex) {}
			}
			return ret;
		}
		
		public String getMessage() {
			return message;
		}
		
		public String getToken() {
			return txid;
		}
		
		public String getReceipt() {
			return receipt;
		}
		
		public Product[] getProducts() {
			return product;
		}
		
		/**
		 * Only a success code of 0 requires more than code itself. Every method then needs a
		 * product array with no null entries. "purchase" additionally needs receipt and txid.
		 */
		public void validate(String method, String parent) throws InvalidDataException {
			notNull(code, parent, "code");
			
			if(getCode() == 0) {
				if(method.equals("purchase")) {
					notNull(receipt, parent, "receipt");
					notNull(txid, parent, "txid");
				}
				
				
				notNull(product, parent, "product");
				int i = 0;
				for(Product p : product) {
					final String pName = String.format(Locale.ENGLISH, "%s[%d]", concat(parent, "product"), i); 
					// pName already holds the full path, for example "result.product[0]", so the
					// parent passed is null.
					notNull(p, null, pName);
					p.validate(method, pName);
					++i;
				}
			}
		}
	}
	
	public static class Product {
		private String id;
		private String name;
		private String price;
		private String kind;
		private Status status;
		/**
		 * A primitive, so a missing JSON value leaves it at 0 rather than null.
		 */
		private int validity;
		
		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public String getKind() {
			return kind;
		}
		
		public String getPrice() {
			return price;
		}
		
		public int getValidity() {
			return validity;
		}
		
		public Status getStatus() {
			return status;
		}
		
		/**
		 * id is always required. name and price are required for "request_product_info", status
		 * for "change_product_properties", and kind for info or "request_purchase_history".
		 */
		public void validate(String method, String parent) throws InvalidDataException {
			notNull(id, parent, "id");
			boolean info = method.equals("request_product_info");
			boolean history = method.equals("request_purchase_history");
			boolean changeProperties = method.equals("change_product_properties");
			
			if(info) {
				notNull(name, parent, "name");
				notNull(price, parent, "price");
			}
			
			if(changeProperties) {
				notNull(status, parent, "status");
				status.validate(method, concat(parent, "status"));
			}
			
			if(info || history) {
				notNull(kind, parent, "kind");
			}
		}
	}
	
	public static class Status {
		private String code;
		private String message;
		
		public String getCode() {
			return code;
		}
		
		public String getMessage() {
			return message;
		}
		
		/**
		 * Called only for "change_product_properties", where both code and message must be
		 * present.
		 */
		public void validate(String method, String parent) throws InvalidDataException {
			notNull(code, parent, "code");
			notNull(message, parent, "message");
		}
	}
	
	public static class InvalidDataException extends Exception {

		private static final long serialVersionUID = 313459386464264321L;
		
		public InvalidDataException() {
			super();
		}
		
		public InvalidDataException(String message) {
			super(message);
		}
	}
}
