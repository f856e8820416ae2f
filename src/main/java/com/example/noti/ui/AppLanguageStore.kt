/*
 * Keeps the app's chosen display language and turns Spanish source strings into that language.
 * AppLanguageStore loads the choice from shared preferences in init, writes it back in setLanguage
 * and publishes it through a StateFlow. AppLanguageMenuCard shows one button per language, and
 * each button calls setLanguage. All text lookups use one table keyed by the Spanish text.
 * Composables call appText, which reads the language set by AppLanguageProvider, while
 * non-composable code calls translateAppText, which reads the store's current value. Text missing
 * from the table comes back unchanged, and the formatting variants return the unformatted pattern
 * when formatting fails.
 */
package com.example.noti.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SPANISH is the source language of every text; label is the language's own name.
 */
enum class AppLanguage(val label: String) {
    /**
     * The store saves the constant names, not the labels, so renaming a constant makes a saved
     * choice fall back to SPANISH on the next init. Declaration order is also the order of the
     * menu buttons, because the card iterates entries.
     */
    SPANISH("Español"),
    ENGLISH("English"),
    PORTUGUESE("Português"),
    CHINESE("中文"),
}

/**
 * As a data class, two states with the same language are equal, so giving the MutableStateFlow the
 * current selection again does not notify collectors.
 */
data class AppLanguageState(val selectedLanguage: AppLanguage = AppLanguage.SPANISH)

/**
 * The language chosen in the side menu, kept in shared preferences by enum name.
 */
object AppLanguageStore {
    /**
     * Renaming the file or the key orphans saved values: getString then returns null, and init
     * falls back to SPANISH.
     */
    private const val PREFS_NAME = "noti_app_language"
    private const val KEY_LANGUAGE = "selected_language"

    /**
     * Null until the first init call. A non-null value also marks the store as loaded, so later
     * init calls return early.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Starts at SPANISH, so collectors see Spanish until init has read the saved choice.
     */
    private val _state = MutableStateFlow(AppLanguageState())
    /**
     * A read-only view for collectors; only init and setLanguage change the value.
     */
    val state: StateFlow<AppLanguageState> = _state.asStateFlow()

    fun init(context: Context) {
        // Loads at most once per process. After the first call, repeated calls neither reread
        // storage nor reset a language already chosen through setLanguage.
        if (prefs != null) return
        // Uses the application context, so any Context the caller has at hand opens the same
        // private preferences file.
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        val stored = preferences.getString(KEY_LANGUAGE, null)
        // Matches by enum name, and a null, empty or unknown value maps to SPANISH. For example, a
        // stored "ENGLISH" yields ENGLISH, while a stored "FRENCH" yields SPANISH.
        _state.value = AppLanguageState(AppLanguage.entries.firstOrNull { it.name == stored } ?: AppLanguage.SPANISH)
    }

    fun setLanguage(context: Context, language: AppLanguage) {
        // init runs first so that prefs is set before the write, and so that loading the saved
        // value cannot later overwrite this selection.
        init(context)
        // apply() queues the write to disk in the background, and the in-memory state below is
        // updated right away without waiting for it.
        prefs?.edit()?.putString(KEY_LANGUAGE, language.name)?.apply()
        // Collectors of state, and through them any AppLanguageProvider fed from it, see the new
        // language immediately.
        _state.value = AppLanguageState(language)
    }
}

/**
 * Takes the state as a parameter instead of collecting the store, so the caller decides which
 * value drives the highlight.
 */
@Composable
fun AppLanguageMenuCard(appLanguageState: AppLanguageState) {
    // Read here during composition because onClick runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Column {
        // The heading follows the language from AppLanguageProvider, while each button label below
        // stays in its own language's name via label.
        Text(text = appText("Cambiar idioma"), style = MaterialTheme.typography.bodySmall)
        // Makes one button per constant, in declaration order. Only the button whose constant
        // equals the passed selection is marked selected, and tapping any button, even the
        // selected one, calls setLanguage.
        AppLanguage.entries.forEach { language ->
            SideSubMenuButton(
                label = language.label,
                iconRes = android.R.drawable.ic_menu_mapmode,
                selected = language == appLanguageState.selectedLanguage,
                onClick = { AppLanguageStore.setLanguage(context, language) },
            )
        }
    }
}

/**
 * A static local, so a new value from AppLanguageProvider recomposes all content below it rather
 * than only the readers. With no provider above, appText sees SPANISH and returns the source text.
 */
private val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.SPANISH }

/**
 * Lookup is an exact string match on the Spanish text, including accents, punctuation and
 * capitals. That is why "Sin suscripcion" and "Sin suscripción" each need their own row.
 */
private val translations: Map<String, TranslationPack> = buildMap {
    // A local four-argument helper that wraps the three translations in a TranslationPack under
    // the Spanish key, using the map's own two-argument put. When the same Spanish key is put
    // twice, the later row replaces the earlier one.
    fun put(spanish: String, english: String, portuguese: String, chinese: String) {
        put(spanish, TranslationPack(english, portuguese, chinese))
    }

    // Rows whose translation equals the key in some languages, such as "Developer" in English, are
    // still needed because the other columns differ.
    put("Notificaciones", "Notifications", "Notificações", "通知")
    put("Historial", "History", "Histórico", "历史")
    put("Configuracion", "Settings", "Configurações", "设置")
    put("Silenciar", "Silence", "Silenciar", "静音")
    put("Eventos", "Events", "Eventos", "事件")
    put("Donaciones", "Donations", "Doações", "打赏")
    put("Almacenamiento", "Storage", "Armazenamento", "存储")
    put("Reportes", "Reports", "Relatórios", "报告")
    put("Ideas / Mejoras", "Ideas / Improvements", "Ideias / Melhorias", "想法 / 改进")
    put("Planes", "Plans", "Planos", "方案")
    put("Developer", "Developer", "Desenvolvedor", "开发者")
    put("About", "About", "Sobre", "关于")
    put("Streams", "Streams", "Streams", "直播")
    put("General", "General", "Geral", "常规")
    put("Elige seccion", "Choose a section", "Escolha uma seção", "选择一个部分")
    put("Elige plataforma", "Choose a platform", "Escolha uma plataforma", "选择平台")
    put("Cuenta", "Account", "Conta", "账户")
    put("Modo TTS", "TTS mode", "Modo TTS", "TTS 模式")
    put("Avanzado", "Advanced", "Avançado", "高级")
    put("Botones", "Buttons", "Botões", "按钮")
    put("Suscripcion", "Subscription", "Assinatura", "订阅")
    put("Estado", "Status", "Estado", "状态")
    put("Metodo de pago", "Payment method", "Método de pagamento", "支付方式")
    put("Enviar reporte", "Send report", "Enviar relatório", "发送报告")
    put("Cerrar sesion", "Sign out", "Encerrar sessão", "退出登录")
    put("Cerrar menu", "Close menu", "Fechar menu", "关闭菜单")
    put("Idioma", "Language", "Idioma", "语言")
    put("Cambiar idioma", "Change language", "Alterar idioma", "切换语言")
    put("Acceso activo", "Active access", "Acesso ativo", "访问已启用")

    // Keys here are whole sentences, so any change to the Spanish text at a call site, even the
    // final period, makes the lookup miss and shows Spanish in every language.
    put("Bienvenido de nuevo", "Welcome back", "Bem-vindo de volta", "欢迎回来")
    put("Crea tu cuenta", "Create your account", "Crie sua conta", "创建你的账户")
    // The key ends in three ASCII dots, so a single ellipsis character at a call site would not
    // match it.
    put("Procesando...", "Processing...", "Processando...", "处理中…")
    put("Entrar", "Sign in", "Entrar", "登录")
    put("Crear cuenta", "Create account", "Criar conta", "创建账户")
    put("Nombre de usuario", "Username", "Nome de usuário", "用户名")
    put("Correo", "Email", "E-mail", "邮箱")
    put("Contraseña", "Password", "Senha", "密码")
    put("Confirmar contraseña", "Confirm password", "Confirmar senha", "确认密码")
    put("Mostrar", "Show", "Mostrar", "显示")
    put("Ocultar", "Hide", "Ocultar", "隐藏")
    put("¿No tienes cuenta?", "Don't have an account?", "Não tem uma conta?", "还没有账户？")
    put("¿Ya tienes cuenta?", "Already have an account?", "Já tem uma conta?", "已经有账户了？")
    put("Regístrate", "Sign up", "Cadastre-se", "注册")
    put("Inicia sesión", "Sign in", "Inicie sessão", "登录")
    put("Login", "Login", "Login", "登录")
    put("Registro", "Register", "Cadastro", "注册")
    put("Las contraseñas no coinciden.", "Passwords do not match.", "As senhas não coincidem.", "两次输入的密码不一致。")
    put("Registro exitoso. Ya puedes iniciar sesión.", "Registration completed. You can sign in now.", "Cadastro concluído. Agora você já pode entrar.", "注册成功。现在你可以登录了。")
    put("Error al autenticar.", "Authentication error.", "Erro ao autenticar.", "认证出错。")
    put("El correo es obligatorio.", "Email is required.", "O e-mail é obrigatório.", "邮箱是必填项。")
    put("El correo es demasiado largo.", "Email is too long.", "O e-mail é longo demais.", "邮箱太长。")
    put("Correo inválido.", "Invalid email.", "E-mail inválido.", "邮箱无效。")
    put("Reglas: contraseña de 8 a 64 caracteres con letras, números y un símbolo especial.", "Rules: password from 8 to 64 characters with letters, numbers, and one special symbol.", "Regras: senha de 8 a 64 caracteres com letras, números e um símbolo especial.", "规则：密码需为 8 到 64 个字符，并包含字母、数字和一个特殊符号。")

    // A key with %s is a format pattern for the vararg overloads, and each translation keeps one
    // %s so the same argument fills it. With the argument "1.4", English gives "Version 1.4" and
    // Portuguese gives "Versão 1.4".
    put("Version %s", "Version %s", "Versão %s", "版本 %s")
    put("Beta abierta", "Open beta", "Beta aberta", "公开测试版")
    put("Centro general de la app: ayuda, comunidad, FAQ y politicas de uso.", "The app hub: help, community, FAQ, and usage policies.", "Centro geral do app: ajuda, comunidade, FAQ e políticas de uso.", "应用总览：帮助、社区、常见问题与使用政策。")
    put("Compartir ideas y mejoras", "Share ideas and improvements", "Compartilhar ideias e melhorias", "分享想法与改进")
    put("Canales oficiales", "Official channels", "Canais oficiais", "官方渠道")
    put("App", "App", "App", "应用")
    put("Comunidad", "Community", "Comunidade", "社区")
    put("Dev", "Dev", "Dev", "开发者")
    put("FAQ", "FAQ", "FAQ", "常见问题")

    // Product names inside these questions and answers stay the same in every column, so only the
    // surrounding words change.
    put("Que hace Gettstream?", "What does Gettstream do?", "O que o Gettstream faz?", "Gettstream 是做什么的？")
    put("Gettstream centraliza notificaciones del sistema, chats de stream y herramientas de control para creadores en una sola app.", "Gettstream centralizes system notifications, stream chats, and creator control tools in one app.", "O Gettstream centraliza notificações do sistema, chats de stream e ferramentas de controle para criadores em um só app.", "Gettstream 将系统通知、直播聊天和创作者控制工具整合到一个应用中。")
    put("Como activo las notificaciones?", "How do I enable notifications?", "Como ativo as notificações?", "如何启用通知？")
    put("Desde la seccion Notificaciones. Si Android pierde la conexion tras reinstalar, la app vuelve a mostrar el acceso y la opcion para reintentar.", "From the Notifications section. If Android loses the connection after reinstalling, the app shows the access again and the retry option.", "Na seção Notificações. Se o Android perder a conexão após reinstalar, o app mostra novamente o acesso e a opção para tentar de novo.", "在“通知”部分启用。如果 Android 在重装后丢失连接，应用会再次显示权限入口和重试选项。")
    put("Como funcionan las compras en beta abierta?", "How do purchases work during the open beta?", "Como funcionam as compras na beta aberta?", "公开测试期间购买如何生效？")
    put("Las compras se realizan dentro de la app como preventa. Mientras la beta este activa, el tiempo del plan todavia no empieza a correr.", "Purchases are made inside the app as pre-sale. While the beta is active, your plan time does not start yet.", "As compras são feitas dentro do app como pré-venda. Enquanto a beta estiver ativa, o tempo do plano ainda não começa a contar.", "购买会在应用内作为预售完成。只要测试版仍然开启，套餐时间就还不会开始计算。")
    put("Cuando empieza mi plan comprado?", "When does my purchased plan start?", "Quando meu plano comprado começa?", "我购买的套餐什么时候开始？")
    put("El tiempo del plan comienza cuando finalice la beta abierta. Ademas, cada compra de preventa recibe un 25% extra de tiempo por unica vez.", "Your plan time starts when the open beta ends. Also, each pre-sale purchase gets a one-time extra 25% bonus time.", "O tempo do plano começa quando a beta aberta terminar. Além disso, cada compra de pré-venda recebe 25% de tempo extra uma única vez.", "套餐时间会在公开测试结束后开始计算。另外，每次预售购买都会一次性获得额外 25% 的时间。")
    put("Como se verifican los pagos?", "How are payments verified?", "Como os pagamentos são verificados?", "付款如何验证？")
    put("La app no procesa pagos directamente. El pago se realiza por medios oficiales y nosotros verificamos la informacion enviada para activar o registrar la compra.", "The app does not process payments directly. Payment is made through official methods and we verify the submitted information to activate or register the purchase.", "O app não processa pagamentos diretamente. O pagamento é feito por meios oficiais e verificamos as informações enviadas para ativar ou registrar a compra.", "应用不会直接处理付款。付款通过官方方式完成，我们会验证提交的信息以激活或记录购买。")
    put("Que medio de pago aceptan?", "Which payment methods do you accept?", "Quais meios de pagamento vocês aceitam?", "你们接受哪些付款方式？")
    put("Actualmente aceptamos Yape y pagos con USDT por BNB Chain (BEP20) cuando se indiquen dentro del flujo oficial de la app. Cualquier pago enviado por rutas distintas no sera procesado.", "We currently accept Yape and USDT payments through BNB Chain (BEP20) when shown inside the official app flow. Any payment sent through other routes will not be processed.", "Atualmente aceitamos Yape e pagamentos com USDT pela BNB Chain (BEP20) quando isso estiver indicado no fluxo oficial do app. Qualquer pagamento enviado por rotas diferentes não será processado.", "目前我们接受 Yape，以及在应用官方流程中指明的 BNB Chain (BEP20) USDT 付款。通过其他路径发送的付款将不会被处理。")
    put("Como reporto un problema?", "How do I report a problem?", "Como eu reporto um problema?", "如何报告问题？")
    put("Desde Reportes puedes enviar texto e imagen. Eso nos ayuda a corregir fallos y mejorar la app mas rapido.", "From Reports you can send text and an image. That helps us fix issues and improve the app faster.", "Na seção Relatórios você pode enviar texto e imagem. Isso nos ajuda a corrigir falhas e melhorar o app mais rápido.", "你可以在“报告”中发送文字和图片。这能帮助我们更快修复问题并改进应用。")

    put("Uso y privacidad", "Usage and privacy", "Uso e privacidade", "使用与隐私")
    put("Naturaleza de la app", "Nature of the app", "Natureza do app", "应用性质")
    put("Uso responsable", "Responsible use", "Uso responsável", "合理使用")
    put("Pagos y verificacion", "Payments and verification", "Pagamentos e verificação", "支付与验证")
    put("Medios de pago aceptados", "Accepted payment methods", "Meios de pagamento aceitos", "支持的付款方式")
    put("Sin devoluciones en pagos finales", "No refunds on final payments", "Sem reembolso em pagamentos finais", "最终付款不支持退款")
    put("Registros de compra", "Purchase records", "Registros de compra", "购买记录")
    put("Datos locales", "Local data", "Dados locais", "本地数据")
    put("Permisos solicitados", "Requested permissions", "Permissões solicitadas", "所需权限")
    put("Exportaciones e integraciones", "Exports and integrations", "Exportações e integrações", "导出与集成")
    put("Reportes enviados por el usuario", "Reports sent by the user", "Relatórios enviados pelo usuário", "用户发送的报告")
    put("Compatibilidad", "Compatibility", "Compatibilidade", "兼容性")
    put("Actualizaciones", "Updates", "Atualizações", "更新")
    put("Gracias", "Thanks", "Obrigado", "感谢")
    put("Gracias por usar la app y ser parte de Gettstream.", "Thanks for using the app and being part of Gettstream.", "Obrigado por usar o app e fazer parte do Gettstream.", "感谢你使用这款应用并成为 Gettstream 的一员。")
    put("Cada reporte, idea y sugerencia nos ayuda a mejorarla paso a paso y a construir algo mejor para todos.", "Every report, idea, and suggestion helps us improve it step by step and build something better for everyone.", "Cada relatório, ideia e sugestão nos ajuda a melhorá-lo passo a passo e a construir algo melhor para todos.", "每一条报告、想法和建议都在帮助我们一步步改进它，为大家打造更好的产品。")

    // This key also appears among the menu labels with the same translations. As the later put,
    // this row is the one kept.
    put("Reportes", "Reports", "Relatórios", "报告")
    put("Tu feedback es clave para seguir mejorando la app.", "Your feedback is key to keep improving the app.", "Seu feedback é essencial para continuar melhorando o app.", "你的反馈对持续改进应用非常关键。")
    put("Puedes enviar texto y una imagen. Tus reportes nos ayudan a pulir la app mucho más rápido.", "You can send text and one image. Your reports help us polish the app much faster.", "Você pode enviar texto e uma imagem. Seus relatórios nos ajudam a aprimorar o app muito mais rápido.", "你可以发送文字和一张图片。你的报告能帮助我们更快打磨应用。")
    // The numbers in these labels are fixed text, not format arguments, so changing a limit means
    // editing the key and all three translations.
    put("500 caracteres", "500 characters", "500 caracteres", "500 个字符")
    put("1 imagen", "1 image", "1 imagem", "1 张图片")
    put("Cada 5 min", "Every 5 min", "A cada 5 min", "每 5 分钟")
    put("Formulario", "Form", "Formulário", "表单")
    put("Cuéntanos qué pasó", "Tell us what happened", "Conte o que aconteceu", "告诉我们发生了什么")
    put("Describe el fallo, adjunta una captura si ayuda y envíalo directamente desde aquí.", "Describe the issue, attach a screenshot if it helps, and send it directly from here.", "Descreva a falha, anexe uma captura se ajudar e envie diretamente daqui.", "请描述问题，如有帮助可附上一张截图，并直接从这里发送。")
    put("Describe el problema", "Describe the problem", "Descreva o problema", "描述问题")
    put("Imagen opcional", "Optional image", "Imagem opcional", "可选图片")
    put("Acepta una sola imagen. La app la comprime automáticamente y limita el peso final.", "It accepts one image only. The app compresses it automatically and limits the final size.", "Aceita apenas uma imagem. O app a comprime automaticamente e limita o tamanho final.", "仅接受一张图片。应用会自动压缩并限制最终大小。")
    // Repeats the key from the sign-in rows with identical values, so the map keeps a single entry
    // for it.
    put("Procesando...", "Processing...", "Processando...", "处理中…")
    put("Elegir imagen", "Choose image", "Escolher imagem", "选择图片")
    put("Quitar", "Remove", "Remover", "移除")
    put("Imagen lista para enviar.", "Image ready to send.", "Imagem pronta para enviar.", "图片已准备好，可发送。")
    put("Imagen eliminada del reporte.", "Image removed from the report.", "Imagem removida do relatório.", "图片已从报告中移除。")
    put("Peso final: %s", "Final size: %s", "Tamanho final: %s", "最终大小：%s")
    // A translation may move the placeholder within the sentence, as the Chinese row does. With
    // only one %s, the argument still lands in the right place.
    put("Podrás enviar otro reporte en %s", "You can send another report in %s", "Você poderá enviar outro relatório em %s", "你可以在 %s 后再次发送报告")
    put("Enviando...", "Sending...", "Enviando...", "发送中…")
    put("Enviar idea", "Send idea", "Enviar ideia", "发送想法")
    put("Solo texto", "Text only", "Somente texto", "仅文本")

    // Repeats the menu label's key and translations, and "Enviar idea" below likewise repeats an
    // earlier row. Either way, one entry per key remains.
    put("Ideas / Mejoras", "Ideas / Improvements", "Ideias / Melhorias", "想法 / 改进")
    put("Comparte mejoras, propuestas y detalles que te gustaria ver en la app.", "Share improvements, proposals, and details you'd like to see in the app.", "Compartilhe melhorias, propostas e detalhes que você gostaria de ver no app.", "分享你希望在应用中看到的改进、提议和细节。")
    put("Enviar idea", "Send idea", "Enviar ideia", "发送想法")
    put("Describe brevemente la mejora que te gustaria ver en Gettstream.", "Briefly describe the improvement you'd like to see in Gettstream.", "Descreva brevemente a melhoria que você gostaria de ver no Gettstream.", "请简要描述你希望在 Gettstream 中看到的改进。")
    put("Tu idea", "Your idea", "Sua ideia", "你的想法")
    put("Podrás enviar otra idea en %s", "You can send another idea in %s", "Você poderá enviar outra ideia em %s", "你可以在 %s 后再次发送想法")
    put("No se pudo validar tu sesión para enviar la idea.", "Your session could not be validated to send the idea.", "Não foi possível validar sua sessão para enviar a ideia.", "无法验证你的会话，无法发送想法。")

    // Maps to itself in all four languages, which gives the same result a missing key would.
    put("Gettstream", "Gettstream", "Gettstream", "Gettstream")

    put("Planes, beneficios y actualizacion", "Plans, benefits, and upgrades", "Planos, benefícios e atualização", "方案、权益与升级")
    put("Estado actual de tu suscripcion", "Current status of your subscription", "Estado atual da sua assinatura", "你当前订阅的状态")
    put("Pagos y registros de tu plan", "Payments and records for your plan", "Pagamentos e registros do seu plano", "你方案的付款与记录")
    put("Datos Yape y wallet para tus pagos", "Yape and wallet details for your payments", "Dados de Yape e carteira para seus pagamentos", "你的 Yape 和钱包付款信息")
    put("Función", "Feature", "Função", "功能")
    put("Free", "Free", "Free", "免费")
    put("Pro", "Pro", "Pro", "专业版")
    put("Funciones incluidas", "Included features", "Funções incluídas", "包含功能")
    put("Precio total", "Total price", "Preço total", "总价")
    put("POR MES", "PER MONTH", "POR MÊS", "每月")
    put("Plan actual", "Current plan", "Plano atual", "当前方案")
    put("Actualizar", "Upgrade", "Atualizar", "升级")
    put("Comprar", "Buy", "Comprar", "购买")
    put("Monto actual: %s", "Current amount: %s", "Valor atual: %s", "当前金额：%s")
    put("Pruebas locales", "Local tests", "Testes locais", "本地测试")
    put("Solo debug. Sirve para probar bloqueos antes de conectar el backend de pagos.", "Debug only. Useful to test locks before connecting the payment backend.", "Somente debug. Serve para testar bloqueios antes de conectar o backend de pagamentos.", "仅限调试。用于在接入支付后端前测试限制。")
    put("Gratis", "Free", "Grátis", "免费")
    put("Ver Planes", "View plans", "Ver planos", "查看方案")
    put("Disponible en Pro. Aqui iran reglas, formatos, prioridades y control profundo del TTS.", "Available in Pro. Rules, formats, priorities, and deep TTS controls will live here.", "Disponível no Pro. Regras, formatos, prioridades e controle avançado do TTS ficam aqui.", "专业版可用。规则、格式、优先级和深度 TTS 控制会在这里。")
    put("Disponible en Pro. Esta seccion incluye exportaciones y herramientas tecnicas.", "Available in Pro. This section includes exports and technical tools.", "Disponível no Pro. Esta seção inclui exportações e ferramentas técnicas.", "专业版可用。本节包含导出和技术工具。")
    put("Plan gratis: hasta 5 eventos. Pro desbloquea varios eventos.", "Free plan: up to 5 events. Pro unlocks multiple events.", "Plano grátis: até 5 eventos. O Pro libera múltiplos eventos.", "免费方案：最多 5 个事件。专业版可解锁多个事件。")
    put("Plan gratis: 1 app o plataforma por evento. Pro desbloquea varias.", "Free plan: 1 app or platform per event. Pro unlocks multiple.", "Plano grátis: 1 app ou plataforma por evento. O Pro libera várias.", "免费方案：每个事件仅限 1 个应用或平台。专业版可解锁多个。")
    put("Disponible en Pro. Los extras de streams como regalos, uniones y modo por donaciones se desbloquean aqui.", "Available in Pro. Stream extras like gifts, joins, and donation mode unlock here.", "Disponível no Pro. Extras de streams como presentes, entradas e modo por doações são liberados aqui.", "专业版可用。礼物、加入提示和打赏模式等直播扩展会在这里解锁。")
    put("Disponible en Pro. La auto-reconexion de streams se desbloquea aqui.", "Available in Pro. Stream auto-reconnect unlocks here.", "Disponível no Pro. A reconexão automática de streams é liberada aqui.", "专业版可用。直播自动重连会在这里解锁。")

    put("Sin suscripcion", "No subscription", "Sem assinatura", "无订阅")
    put("Beta activa", "Beta active", "Beta ativa", "测试版已启用")
    put("Activo", "Active", "Ativo", "激活")
    put("Cancelado", "Cancelled", "Cancelado", "已取消")
    put("Vencido", "Expired", "Vencido", "已过期")
    put("Pendiente", "Pending", "Pendente", "待处理")
    put("Fallido", "Failed", "Falhou", "失败")
    put("Sin estado", "No status", "Sem status", "无状态")
    put("Beta", "Beta", "Beta", "测试版")
    put("Suscrito", "Subscribed", "Inscrito", "已订阅")

    put("Acceso beta", "Beta access", "Acesso beta", "测试版访问")
    put("Pago verificado", "Verified payment", "Pagamento verificado", "付款已验证")
    put("En revisión", "Under review", "Em revisão", "审核中")
    put("Finalizado", "Finished", "Finalizado", "已结束")
    put("No completado", "Not completed", "Não concluído", "未完成")
    put("Wallet origen", "Source wallet", "Carteira de origem", "来源钱包")
    put("Operacion", "Operation", "Operação", "操作")
    put("Completado", "Completed", "Concluído", "已完成")
    put("Reembolsado", "Refunded", "Reembolsado", "已退款")
    put("Estado del pago", "Payment status", "Status do pagamento", "付款状态")
    put("Fecha", "Date", "Data", "日期")
    put("Monto", "Amount", "Valor", "金额")
    put("Tiempo", "Time", "Tempo", "时间")
    put("Sin límite", "Unlimited", "Sem limite", "无限制")
    // The accented twin of the unaccented "Sin suscripcion" row above. Both spellings map to the
    // same translations, so either form at a call site gets translated.
    put("Sin suscripción", "No subscription", "Sem assinatura", "无订阅")
    put("Activación", "Activation", "Ativação", "激活")
    put("Inicio", "Start", "Início", "开始")
    put("Vencimiento", "Expiry", "Vencimento", "到期")
    put("Referencia", "Reference", "Referência", "参考")
    put("Nombre", "Name", "Nome", "名字")
    put("Apellido", "Last name", "Sobrenome", "姓氏")
    put("Creada", "Created", "Criada", "已创建")
    put("Vence", "Expires", "Vence", "到期")
    put("Vencio", "Expired on", "Venceu", "已到期")
    put("Token", "Token", "Token", "令牌")
    put("Solicitud Pro", "Pro request", "Solicitação Pro", "专业版请求")
    put("Solicitudes", "Requests", "Solicitações", "请求")
    put("Cargando tus solicitudes...", "Loading your requests...", "Carregando suas solicitações...", "正在加载你的请求…")
    put("Intenta otra vez en unos segundos.", "Try again in a few seconds.", "Tente outra vez em alguns segundos.", "请在几秒后再试。")
    put("Todavía no tienes solicitudes recientes para revisar.", "You still don't have recent requests to review.", "Você ainda não tem solicitações recentes para revisar.", "你还没有可查看的近期请求。")
    put("Cuando envíes una solicitud nueva la verás aquí.", "When you send a new request, you will see it here.", "Quando você enviar uma nova solicitação, ela aparecerá aqui.", "当你发送新的请求后，它会显示在这里。")
    put("Aquí verás tus solicitudes activas o recientes. El límite es 3 pendientes al mismo tiempo.", "Here you will see your active or recent requests. The limit is 3 pending at the same time.", "Aqui você verá suas solicitações ativas ou recentes. O limite é de 3 pendentes ao mesmo tempo.", "这里会显示你的当前或近期请求。同时最多允许 3 个待处理请求。")
    put("Pendientes", "Pending", "Pendentes", "待处理")
    put("Cupos libres", "Free slots", "Vagas livres", "空余名额")
    put("Sin solicitudes activas", "No active requests", "Sem solicitações ativas", "没有活动请求")
    put("Cargando historial...", "Loading history...", "Carregando histórico...", "正在加载历史…")
    put("Intenta nuevamente cuando la conexión esté estable.", "Try again when the connection is stable.", "Tente novamente quando a conexão estiver estável.", "连接稳定后请再试一次。")
    put("Aún no hay solicitudes vencidas.", "There are no expired requests yet.", "Ainda não há solicitações vencidas.", "目前还没有过期请求。")
    put("Las solicitudes activas o recientes se quedan en Estado.", "Active or recent requests stay in Status.", "As solicitações ativas ou recentes ficam em Estado.", "活动或近期请求会保留在“状态”中。")

    // Short generic words such as "Error" are shared keys, so every call site passing that exact
    // text gets the same translation.
    put("Error", "Error", "Erro", "错误")
    put("Hay una version disponible", "An update is available", "Há uma versão disponível", "有新版本可用")
    put("Ir", "Go", "Ir", "前往")

    // Platform names map to themselves in every language, so the lookup returns the key unchanged.
    put("Twitch", "Twitch", "Twitch", "Twitch")
    put("Kick", "Kick", "Kick", "Kick")
    put("TikTok", "TikTok", "TikTok", "TikTok")
    put("Activa el acceso a notificaciones para que esta app pueda leer y mostrar las notificaciones del dispositivo.", "Enable notification access so this app can read and show your device notifications.", "Ative o acesso às notificações para que este app possa ler e mostrar as notificações do dispositivo.", "启用通知访问权限，这样应用才能读取并显示设备通知。")
    put("No se pudo procesar la imagen.", "The image could not be processed.", "Não foi possível processar a imagem.", "无法处理该图片。")
    put("No se pudo validar tu sesión para enviar el reporte.", "Your session could not be validated to send the report.", "Não foi possível validar sua sessão para enviar o relatório.", "无法验证你的会话，不能发送报告。")
    put("Abrir ajustes", "Open settings", "Abrir ajustes", "打开设置")
    put("Aún no hay notificaciones para mostrar.", "There are no notifications to show yet.", "Ainda não há notificações para mostrar.", "还没有可显示的通知。")
    put("(Sin contenido)", "(No content)", "(Sem conteúdo)", "（无内容）")
}

/**
 * Spanish returns the key itself, so the table needs no Spanish column, and a key not in the table
 * comes back unchanged in every language. For example, "Idioma" gives "Language" in ENGLISH and
 * "Idioma" in PORTUGUESE, while an unlisted "Hola" stays "Hola".
 */
private fun translate(language: AppLanguage, base: String): String {
    val pack = translations[base] ?: return base
    // The when covers all four constants without an else branch, so adding an AppLanguage constant
    // stops this from compiling until a branch for it is added.
    return when (language) {
        AppLanguage.SPANISH -> base
        AppLanguage.ENGLISH -> pack.english
        AppLanguage.PORTUGUESE -> pack.portuguese
        AppLanguage.CHINESE -> pack.chinese
    }
}

/**
 * For code outside composition. It reads the store's value at call time, so the text is a snapshot
 * that does not update when the language changes later, and it is Spanish until
 * AppLanguageStore.init has run.
 */
fun translateAppText(base: String): String {
    return translate(AppLanguageStore.state.value.selectedLanguage, base)
}

fun translateAppText(base: String, vararg args: Any?): String {
    val pattern = translateAppText(base)
    // Locale.US keeps digits and separators the same whatever the device locale is. If formatting
    // throws, for example when "Version %s" gets no argument, the translated pattern is returned
    // with %s left in.
    return runCatching { String.format(Locale.US, pattern, *args) }.getOrElse { pattern }
}

@Composable
fun AppLanguageProvider(
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    // Sets the language that appText sees for everything inside content. This function does not
    // read AppLanguageStore itself, so the caller supplies the value.
    CompositionLocalProvider(LocalAppLanguage provides language) {
        content()
    }
}

@Composable
fun appText(base: String): String {
    val language = LocalAppLanguage.current
    // Cached per base and language, so the table lookup reruns only when either one changes.
    return remember(base, language) { translate(language, base) }
}

@Composable
fun appText(base: String, vararg args: Any?): String {
    val language = LocalAppLanguage.current
    // The vararg array is new on each call and arrays compare by identity, so its contentToString
    // text serves as the cache key instead. Arguments with equal string forms therefore reuse the
    // cached result.
    return remember(base, language, args.contentToString()) {
        val pattern = translate(language, base)
        // Uses the same Locale.US formatting and unformatted-pattern fallback as translateAppText,
        // but with the language from the composition rather than the store.
        runCatching { String.format(Locale.US, pattern, *args) }.getOrElse { pattern }
    }
}
