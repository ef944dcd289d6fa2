/*
 * Serves the user-facing texts of the payment dialogs in English, Spanish or Portuguese, looked up
 * by a shared string key. The constructor fills one key-to-text table per language and registers
 * each under a language code in a second map. getDialogText picks a table from the system language
 * reported by NPayInfoHelper, falling back to its default language, and returns the text for the
 * key. getPurchaseMessage joins several of these texts, which hold HTML tags, with product values
 * into one purchase-details message.
 */
package io.npay.custom_view;

import io.npay.resources.NPayInfoHelper;

import java.util.HashMap;

public class NPayDialogTexts {
	
	/**
	 * The English, Spanish and Portuguese tables must hold the same keys, because a lookup uses
	 * whichever table matches the language with no fallback to another table for a missing key.
	 */
	HashMap<String, String> en_msg_map;
	HashMap<String, String> es_msg_map;
	HashMap<String, String> pt_msg_map;
	
	/**
	 * Maps a language code to its text table; filled with "en", "es" and "pt" only after all three
	 * tables are complete.
	 */
	HashMap<String, HashMap<String,String>> lang_map;
	
	/**
	 * All tables are built eagerly here, so each instance holds its own full set of texts and
	 * needs no later setup before lookups.
	 */
	public NPayDialogTexts(){
		en_msg_map = new HashMap<String, String>();
		es_msg_map = new HashMap<String, String>();
		pt_msg_map = new HashMap<String, String>();
		
		lang_map = new HashMap<String,HashMap<String,String>>();
		
		//Inicializa la estructura para el idioma en Ingles
		//Mensajes genericos
		en_msg_map.put("msg_loading", "Loading...");
		en_msg_map.put("msg_checking_subscription", "Checking Subscription Status...");

		
		//Compra
		en_msg_map.put("msg_purchase_details0", "<b>Name:</b> ");
		// The four purchase-detail fragments are HTML pieces meant to be joined in order by
		// getPurchaseMessage: the first starts the text, the next two open with a blank-line
		// break, and each ends just before the value that follows it.
		en_msg_map.put("msg_purchase_details1", "<br/><br/><b>Description:</b> ");
		en_msg_map.put("msg_purchase_details2", "<br/><br/><b>Price:</b> ");
		en_msg_map.put("msg_purchase_details3", "<br/><br/><b>Payment Method:</b><br/>");
		en_msg_map.put("title_purchase_details", "Purchase Details");
		en_msg_map.put("msg_info_request", "Please try again.");
		en_msg_map.put("title_info_request", "Information Request Error");
		en_msg_map.put("msg_purchase_request_error", "There was a problem making the request.");
		en_msg_map.put("title_purchase_request_error", "Request error");

		// Success and failure texts come in msg_/title_ pairs, a body and a heading for the same
		// dialog; both halves of a pair need an entry in every language.
		en_msg_map.put("msg_purchase_success", "Your purchase went through!");
		en_msg_map.put("title_purchase_success", "Purchase made");
		en_msg_map.put("msg_purchase_failed", "There was a problem with the purchase.");
		en_msg_map.put("title_purchase_failed", "Purchase was unsuccessful");
		
		en_msg_map.put("msg_network_not_found", "Not available networks are detected, turn your Internet connection to continue.");
		en_msg_map.put("title_network_not_found", "No Internet conection");
		
		en_msg_map.put("msg_register", "Log in to continue.");
		en_msg_map.put("title_register", "Log in");
		
		en_msg_map.put("msg_catalog_not_found", "The catalog is not available. Try again later.");
		en_msg_map.put("title_catalog_not_found", "Unable to find catalog");
		
		en_msg_map.put("msg_purchases_not_found", "The list of purchased items is not available. Try again later.");
		en_msg_map.put("title_purchases_not_found", "Unable to find purchases");

		
		//Pin
		en_msg_map.put("pin_dialog_msisdn", "Phone Number");
		en_msg_map.put("pin_dialog_title", "Insert your information");
		en_msg_map.put("pin_dialog_wrong_number_format", "Wrong Phone Number format");		
		en_msg_map.put("pin_dialog_pin", "Pin");
		en_msg_map.put("pin_dialog_insert_pin", "Insert the Pin received");
		en_msg_map.put("pin_dialog_insert_pin_error", "Wrong Pin format");		
		en_msg_map.put("pin_dialog_validate_pin_ok", "Successful Pin validation");		
		en_msg_map.put("pin_dialog_validate_pin_error", "Invalid Pin, try again");		
		
		//Botones
		en_msg_map.put("btn_accept", "Accept");
		// Button labels use the btn_ prefix and are read by the dialog builders for their positive
		// and negative buttons.
		en_msg_map.put("btn_cancel", "Cancel");
		en_msg_map.put("btn_login", "Log in");
		en_msg_map.put("btn_close", "Close");
		en_msg_map.put("btn_exit", "Exit");
		
		
		//Inicializa la estructura para en idioma Español.
		//Mensajes genericos
		es_msg_map.put("msg_loading", "Cargando...");		
		es_msg_map.put("msg_checking_subscription", "Validando Suscripción...");
		

		//Compra
		es_msg_map.put("msg_purchase_details0", "<b>Nombre:</b> ");
		es_msg_map.put("msg_purchase_details1", "<br/><br/><b>Descripción:</b> ");
		es_msg_map.put("msg_purchase_details2", "<br/><br/><b>Precio:</b> ");
		es_msg_map.put("msg_purchase_details3", "<br/><br/><b>Método de pago:</b><br/>");
		es_msg_map.put("title_purchase_details", "Detalles de Compra");
		es_msg_map.put("msg_info_request", "Intente de nuevo por favor.");
		es_msg_map.put("title_info_request", "Error al obtener los datos");
		es_msg_map.put("msg_purchase_request_error", "Hubo un problema al enviar la petición de compra.");
		es_msg_map.put("title_purchase_request_error", "Error en la petición");

		es_msg_map.put("msg_purchase_success", "¡Tu compra fue exitosa!");
		es_msg_map.put("title_purchase_success", "Compra exitosa");
		es_msg_map.put("msg_purchase_failed", "Hubo un problema con la compra. Intenta más tarde.");
		es_msg_map.put("title_purchase_failed", "Falló la compra");
		es_msg_map.put("msg_network_not_found", "No se detectan redes disponibles. Enciende la conexión a Internet para continuar.");
		es_msg_map.put("title_network_not_found", "Sin conexión a Internet");
		
		es_msg_map.put("msg_register", "Inicie sesión para continuar.");
		// The Log in title is kept in English in all three tables, while btn_login is translated.
		es_msg_map.put("title_register", "Log in");
		
		es_msg_map.put("msg_catalog_not_found", "El catálogo no esta disponible. Intente más tarde.");
		es_msg_map.put("title_catalog_not_found", "Catálogo no encontrado");
		
		es_msg_map.put("msg_purchases_not_found", "La lista de productos comprados no está disponible. Intente más tarde.");
		es_msg_map.put("title_purchases_not_found", "Compras no encontradas");
		
		//Pin
		es_msg_map.put("pin_dialog_msisdn", "Número de teléfono");
		es_msg_map.put("pin_dialog_title", "Ingrese sus datos");
		es_msg_map.put("pin_dialog_wrong_number_format", "Formato de Número Telefónico incorrecto");		
		es_msg_map.put("pin_dialog_pin", "Pin");
		es_msg_map.put("pin_dialog_insert_pin", "Ingresa el Pin recibido");
		es_msg_map.put("pin_dialog_insert_pin_error", "Formato de Pin incorrecto");		
		es_msg_map.put("pin_dialog_validate_pin_ok", "Pin validado correctamente");		
		es_msg_map.put("pin_dialog_validate_pin_error", "Pin inválido, intente nuevamente");		
		
		//Botones
		es_msg_map.put("btn_accept", "Aceptar");
		es_msg_map.put("btn_cancel", "Cancelar");
		es_msg_map.put("btn_login", "Iniciar sesión");
		es_msg_map.put("btn_close", "Cerrar");
		es_msg_map.put("btn_exit", "Salir");

		
		
		//Inicializa la estructura para en idioma Portugues.
		//Mensajes genericos
		pt_msg_map.put("msg_loading", "Carregando...");		
		pt_msg_map.put("msg_checking_subscription", "Validando Subscrição...");
		

		//Compra
		pt_msg_map.put("msg_purchase_details0", "<b>Nome:</b> ");
		pt_msg_map.put("msg_purchase_details1", "<br/><br/><b>Descrição:</b> ");
		pt_msg_map.put("msg_purchase_details2", "<br/><br/><b>Preço:</b> ");
		pt_msg_map.put("msg_purchase_details3", "<br/><br/><b>Forma de pagamento:</b><br/>");
		pt_msg_map.put("title_purchase_details", "Detalhes da Compra");
		pt_msg_map.put("msg_info_request", "Tente novamente, por favor.");
		pt_msg_map.put("title_info_request", "Erro ao obter os dados");
		pt_msg_map.put("msg_purchase_request_error", "Houve um problema ao enviar a solicitação da compra.");
		pt_msg_map.put("title_purchase_request_error", "Erro na solicitação.");

		pt_msg_map.put("msg_purchase_success", "Sua compra foi efetuada com sucesso!");
		pt_msg_map.put("title_purchase_success", "Compra efetuada com sucesso");
		pt_msg_map.put("msg_purchase_failed", "Houve um problema com a compra. Tente mais tarde.");
		pt_msg_map.put("title_purchase_failed", "Falha na compra");
		pt_msg_map.put("msg_network_not_found", "Não foi detectada nenhuma rede. Conecte-se à internet para continuar.");
		pt_msg_map.put("title_network_not_found", "Sem conexão com a Internet");
		
		pt_msg_map.put("msg_register", "Inicie a seção para continuar.");
		pt_msg_map.put("title_register", "Log in");
		
		pt_msg_map.put("msg_catalog_not_found", "O catálogo não está disponível. Tente mais tarde.");
		pt_msg_map.put("title_catalog_not_found", "Catálogo não encontrado");
		
		pt_msg_map.put("msg_purchases_not_found", "A lista de produtos comprados não está disponível. Tente mais tarde.");
		pt_msg_map.put("title_purchases_not_found", "Compras não encontradas");
		
		
		//Pin
		pt_msg_map.put("pin_dialog_msisdn", "Número De Telefone");
		pt_msg_map.put("pin_dialog_title", "Insira suas informações");
		pt_msg_map.put("pin_dialog_wrong_number_format", "Formato de número de telefone errado");		
		pt_msg_map.put("pin_dialog_pin", "Pin");
		pt_msg_map.put("pin_dialog_insert_pin", "Insira o Pin recebido");
		pt_msg_map.put("pin_dialog_insert_pin_error", "Formato Pin errado");		
		pt_msg_map.put("pin_dialog_validate_pin_ok", "Pin validados corretamente");		
		pt_msg_map.put("pin_dialog_validate_pin_error", "Pin inválido, tente novamente");		
		
		//Botones
		pt_msg_map.put("btn_accept", "Aceitar");
		pt_msg_map.put("btn_cancel", "Cancelar");
		pt_msg_map.put("btn_login", "Iniciar seção");
		pt_msg_map.put("btn_close", "Encerrar");
		pt_msg_map.put("btn_exit", "Sair");
		
		
		//Agrego los idiomas que se pueden encontrar con su respectivo HashMap
		lang_map.put("en", en_msg_map);
		// Only the codes registered here are matched directly; adding a language takes a table
		// with every key plus an entry here.
		lang_map.put("es", es_msg_map);
		lang_map.put("pt", pt_msg_map);
		
	}
	
	
	/**
	 * Resolves the table on each call and returns the text for the key. A key missing from the
	 * chosen table makes get return null, so toString throws a NullPointerException; the default
	 * language code must also be one of the registered codes, or messages itself is null.
	 */
	public String getDialogText(String key) {
		String msg="";
		HashMap<String, String> messages; 
		
		// The language is asked for on every lookup rather than stored in the instance.
		String language = NPayInfoHelper.getSystemLanguage();
		
		//Busca si el idioma detectado esta dentro de la lista
		if (lang_map.containsKey(language))
			messages = lang_map.get(language);
		else
			messages = lang_map.get(NPayInfoHelper.DEFAULT_LANGUAGE);
		
		//Obtiene el mensaje de la llave en el idioma correspondiente
		msg = messages.get(key).toString();
		
		return msg;
	}
	
	
	/**
	 * Builds HTML in a fixed order: name, description, price, then either a payment-method heading
	 * or a single break. For example, in English with name "Song", description "Single", price
	 * "1.00" and a size of 2, the result is "<b>Name:</b> Song<br/><br/><b>Description:</b>
	 * Single<br/><br/><b>Price:</b> 1.00<br/><br/><b>Payment Method:</b><br/>".
	 */
	public String getPurchaseMessage (String name, String description, String price, int paymentMethods_size) {
		String msg;
		
		// Each getDialogText call resolves the language on its own, so the three fragments are
		// looked up separately.
		msg = getDialogText("msg_purchase_details0") + name 
				+ getDialogText("msg_purchase_details1") + description 
				+ getDialogText("msg_purchase_details2") + price;
		
		// Only more than one payment method adds the heading, with a line break so a method list
		// can follow; a size of 1, 0 or less just ends the price line with one break, so
		// "1.00<br/>" closes the message.
		if (paymentMethods_size>1)
			msg += getDialogText("msg_purchase_details3");
		else
			msg += "<br/>";
		
		return msg;
	}
	
}
