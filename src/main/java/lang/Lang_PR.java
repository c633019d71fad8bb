/*
 * Fills the inherited strings table with Portuguese texts for keys of the English list from goto
 * through chrestart. Some keys in between, such as filehelp and preview, are skipped. The class
 * reports its name to MultiME.classLoaded both when it is initialized and when
 * staticClinitSuperClone is called.
 */
package lang;

import multime.MultiME;

import unnamed.Localizer;

/** Portuguese localization */
public class Lang_PR extends Localizer {

static {
    MultiME.classLoaded("lang.Lang_PR");
}

public Lang_PR() {
   strings.put("goto", "Vá para");
   strings.put("reset", "Restaurar padrão");
   strings.put("cancel", "Cancelar");
   strings.put("back", "Voltar");
   strings.put("exit_button", "Sair");
   strings.put("marks", "Favoritos");
   strings.put("save", "Salvar");
   strings.put("ok", "OK");
   // 'close' is put again further down with the same 'Fechar', so the repeat changes nothing.
   strings.put("close", "Fechar");
   strings.put("gps_on", "GPS Ligado");
   strings.put("gps_off", "GPS Desligado");
   strings.put("routes", "Rotas");
   strings.put("nav2", "Navegar favoritos");
   strings.put("refresh", "Atualizar");
   strings.put("options", "Opções");
   strings.put("help", "Ajuda");
   strings.put("error", "Erro");
   strings.put("navigation", "Navegar");
   strings.put("fullscreen", "Tela cheia");
   strings.put("marksaved", "`Favoritos Salvos");
   strings.put("loaded", "Carregado");
   // The trailing space keeps following text apart, as in the English value.
   strings.put("wait", "Aguarde ");
   strings.put("kmh", "km/h");
   strings.put("km", "km");
   strings.put("routeloading", "Carregando Arquivo");
   // Keeps the English digit prefixes, so each label still names the same keypad key.
   strings.put("scaleyes", "1 - Escala");
   strings.put("scaleno", "1 - Sem escala");
   strings.put("online", "2 - online");
   strings.put("offline", "2 - offline");
   strings.put("routem", "3 - Navegar");
   strings.put("next1", "1 - Próximo");
   strings.put("prev2", "2 - Anterior");
   strings.put("ptrt", "3 - Ponto/Rota");
   strings.put("withnonames", "4- Com/sem nomes");
   strings.put("language", "Idioma");
   strings.put("loadroute", "Carregar Rota");
   strings.put("closeroute", "Fechar Rota");
   strings.put("deleteall", "Apagar tudo");
   strings.put("addmark", "Adicionar Favoritos");
   strings.put("nofileaccess", "Arquivo indisponível!");
   strings.put("errorcon", "Falha de conexão");
   strings.put("mapload", "Carregando mapa");
   strings.put("surfaceload", "Carregando imagem");
   strings.put("latitude", "Latitude");
   strings.put("longitude", "Longitude");
   strings.put("test", "Teste");
   strings.put("clearcache", "Limpar Cache");
   strings.put("advanceopt", "Adicionais");
   strings.put("parallelload", "Baixar Vários");
   strings.put("imagebuf", "Imagens na memória");
   strings.put("imagecachesize", "Espaço Utilizado:");
   strings.put("imagecachefree", "Espaço disponível:");
   strings.put("spmarkname", "Titulo Favoritos");
   strings.put("loadfrom", "Carregar de");
   strings.put("urlfile", "URL ou Arquivo");
   strings.put("internet", "Internet");
   strings.put("file", "Arquivo");
   strings.put("howload", "Como carregar");
   strings.put("create", "Criar");
   strings.put("select", "Selecionar");
   strings.put("delete", "Apagar");
   strings.put("load", "Carregar");
   strings.put("connect", "Conectar");
   strings.put("searchgoes", "Procurando...");
   strings.put("searchdone", "Procura concluida");
   strings.put("connecting", "Conectando...");
   strings.put("close", "Fechar");
   strings.put("info", "Informações");
   strings.put("about", "Sobre");
   // The \n\n leaves a blank line between the title and the description.
   strings.put("about_info", "Map Mobile Navigator\n\nSistema de navegação para GPS J2ME\n");
   strings.put("helplabel", "Keys:");
   // The leading \n starts the key list on a new line; each later \n puts one key per line.
   strings.put("help_info", "\n1 - Aproximar\n3 - Afastar\n7 - Aproximar mais\n9 - Afastar mais\n0 - Alterar mapa de Origem: Google or Virtual Earth\n* - Menu Adicional\n# - Alterar visualisação: Mapa - Imagem");
   strings.put("waypoints", "Itinerário");
   strings.put("loadwp", "Carregar Itinerário");
   strings.put("closewp", "Fechar Itinerário");
   strings.put("attention", "Atenção");
   // The \n splits the notice into a headline and an explanation line.
   strings.put("chrestart", "Alterações Salvas!\nAs alterações só terão efeito após reiniciar o aplicativo");
}

/**
 * Repeats the initializer's report for an explicit call.
 */
public static void staticClinitSuperClone() {
    MultiME.classLoaded("lang.Lang_PR");
}

/**
 * The body is empty, so calling it has no effect.
 */
public static void staticSuperCleaningRoutine() {}
}
