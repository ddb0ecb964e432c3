/*
 * Converts address text between full street-type words and their short forms using three tables
 * filled once in the constructor. dictionary maps full words to short forms, reverse maps them
 * back, and special maps the single letters N, S, E and W to compass words. replaceString shortens
 * every known word, while replaceStringReverse expands only the last word; both can end in
 * replaceSpecial, which expands lone compass letters. Matching is exact and case-sensitive on
 * words split at single spaces.
 */
package uk.co.beldanor.lib.utils;

import java.util.HashMap;
import java.util.Map;

public class AmberDictionary {
	
	/**
	 * These maps are public and mutable: entries that callers add or remove take effect in every
	 * replace method, because the lookups read the maps directly.
	 */
	public Map <String,String> dictionary = new HashMap<String, String>();
	public Map <String,String> reverse = new HashMap<String, String>();
	public Map <String,String> special = new HashMap<String, String>();
	
	public AmberDictionary(){
		
		//Down	
		dictionary.put("Approach", "Ap");
		dictionary.put("Avenue", "Ave");
		dictionary.put("Croft", "Cft");
		dictionary.put("Circle", "Cir");
		dictionary.put("Circus", "Circ");
		dictionary.put("Crescent", "Cr");
		dictionary.put("Cross", "Cs");
		dictionary.put("Crest", "Cst");
		dictionary.put("Court", "Ct");
		dictionary.put("Drive", "Dr");
		dictionary.put("Edge", "Ed");
		dictionary.put("East", "Est");
		dictionary.put("Fold", "Fld");
		dictionary.put("Gardens", "Gdns");
		dictionary.put("Green", "Gn");
		dictionary.put("Grove", "Gr");
		dictionary.put("Garth", "Gth");
		dictionary.put("Heights", "Hts");
		dictionary.put("Highway", "Hwy");
		dictionary.put("Lane", "Ln");
		dictionary.put("Manor", "Mnr");
		dictionary.put("Moor", "Mr");
		dictionary.put("Mount", "Mt");
		dictionary.put("Mews", "Mws");
		dictionary.put("North", "Nth");
		dictionary.put("Park", "Pk");
		dictionary.put("Parkway", "Pkwy");
		dictionary.put("Place", "Pl");
		dictionary.put("Parade", "Prd");
		dictionary.put("Road", "Rd");
		dictionary.put("Ridge", "Rdg");
		dictionary.put("Rise", "Rs");
		dictionary.put("Side", "Sd");
		dictionary.put("Springs", "Spr");
		dictionary.put("Square", "Sq");
		dictionary.put("Street", "St");
		dictionary.put("South", "Sth");
		dictionary.put("Terrace", "Terr");
		// Top and Way map to themselves, so they count as known words but the text does not
		// change.
		dictionary.put("Top", "Top");
		dictionary.put("Towers", "Trs");
		dictionary.put("View", "Vw");
		dictionary.put("Way", "Way");
		dictionary.put("Wharfe", "Wf");
		dictionary.put("West", "Wst");
		
		//Up
		reverse.put("Ap", "Approach");
		reverse.put("Ave", "Avenue");
		reverse.put("Cft", "Croft");
		reverse.put("Cir", "Circle");
		reverse.put("Circ", "Circus");
		reverse.put("Cr", "Crescent");
		reverse.put("Cs", "Cross");
		reverse.put("Cst", "Crest");
		reverse.put("Ct", "Court");
		reverse.put("Dr", "Drive");
		reverse.put("Ed", "Edge");
		reverse.put("Est", "East");
		reverse.put("Fld", "Fold");
		reverse.put("Gdns", "Gardens");
		reverse.put("Gn", "Green");
		reverse.put("Gr", "Grove");
		reverse.put("Gth", "Garth");
		reverse.put("Hts", "Heights");
		reverse.put("Hwy", "Highway");
		reverse.put("Ln", "Lane");
		reverse.put("Mnr", "Manor");
		reverse.put("Mr", "Moor");
		reverse.put("Mt", "Mount");
		reverse.put("Mws", "Mews");
		reverse.put("Nth", "North");
		reverse.put("Pk", "Park");
		reverse.put("Pkwy", "Parkway");
		reverse.put("Pl", "Place");
		reverse.put("Prd", "Parade");
		reverse.put("Rd", "Road");
		reverse.put("Rdg", "Ridge");
		reverse.put("Rs", "Rise");
		reverse.put("Sd", "Side");
		reverse.put("Spr", "Springs");
		reverse.put("Sq", "Square");
		reverse.put("St", "Street");
		reverse.put("Sth", "South");
		reverse.put("Terr", "Terrace");
		reverse.put("Top", "Top");
		reverse.put("Trs", "Towers");
		reverse.put("Vw", "View");
		reverse.put("Way", "Way");
		reverse.put("Wf", "Wharfe");
		reverse.put("Wst", "West");
		
		//Special
		special.put("E", "East");
		special.put("S", "South");
		special.put("W", "West");
		special.put("N", "North");
	}
	
	public String getValueReverse(String key){
		return reverse.get(key);
	}
	
	public String getValue(String key){
		return dictionary.get(key);
	}
	
	public String getSpecial(String key){
		return special.get(key);
	}
	
	//Down
	public String replaceString(String string){
		if(string == null){
			return "";
		}else{
			// Each known word is replaced everywhere it stands as a whole word through the \b
			// anchors, so "Park Road" becomes "Pk Rd" while "Parkside" is left alone. A word that
			// appears twice is replaced on its first pass, and the second pass then finds nothing
			// to change.
			String[] array = string.split(" ");
			for(String word : array){
				String aux = getValue(word);
				if(aux != null){
					string = string.replaceAll("\\b" + word + "\\b", aux);
				}
			}
			return replaceSpecial(string);
		}
	}
	
	//Up
	public String replaceStringReverse(String string){
		if(string == null){
			return "";
		}else{
			// With no space, lastIndexOf gives -1 and last is the whole string; a trailing space
			// makes last empty, which matches no entry.
			String last = string.substring(string.lastIndexOf(" ")+1);
			if(last!=null){
				String aux = getValueReverse(last);
				if(aux!=null){
					// The pattern needs a space before the last word, so a one-word input such as
					// "Rd" comes back unchanged even though it is found, while "Oak Rd" becomes
					// "Oak Road". Compass letters are not expanded on this branch, so "N Oak Rd"
					// becomes "N Oak Road".
					string = string.replaceAll(" \\S*$", " "+getValueReverse(last));
					return string;
				}else{
					// Reached when the last word is not an abbreviation, e.g. "Oak Rd E" becomes
					// "Oak Rd East".
					return replaceSpecial(string);
				}
			}else{
				return replaceSpecial(string);
			}
			
		}
	}
	
	//Special
	public String replaceSpecial(String string){
		if(string == null){
			return "";
		}else{
			// The words are rejoined with single spaces. split drops trailing empty strings, so "A
			// B " shortens to "A B", while inner double spaces survive as empty words; an empty
			// input yields "".
			String[] array = string.split(" ");
			String result = "";
			// i marks the first word, so no leading space is added before it.
			int i=1;
			for(String word : array){
				String aux = getSpecial(word);
				if((aux != null)){
					word = aux;
				}
				if(i==1){
					result = word;
				}else{
					result = result + " " + word;
				}
				i=i+1;
			}
			return result;
		}
	}
}
