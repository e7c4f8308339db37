/*
 * Gathers the FTP protocol vocabulary as shared constants: the control-line terminator, the length
 * of a reply code, a default buffer size, the command verbs sent to the server and the numeric
 * reply codes it returns. Because this is an interface, a class that implements it can use every
 * constant by its bare name without qualifying it. Nothing here runs; the values only have meaning
 * where the FTP client code writes command lines and compares the reply codes it reads back.
 */
package com.fensaro.services.communication.messaging.filetransfer.ftp;

/**
 * Constantes utilizadas na implementacao para FTP<br>.
 */
public interface ConstantesFTP {

	/**
	 * FTP ends every line on the control connection with carriage return plus line feed, so
	 * commands must end with this pair and replies are split on it.
	 */
	public static final String FTP_EOL                                                            = "\r\n";
	/**
	 * Every FTP reply begins with a three-digit code, so the first REPLY_CODE_LEN characters of a
	 * reply line can be parsed as an int and compared with the FTP_RET_ constants below.
	 */
	public static final int    REPLY_CODE_LEN                                                     = 3;
	/**
	 * 8192 bytes, that is 8 KiB, for reading and writing data when the caller gives no size of its
	 * own.
	 */
	public static final int    DEFAULT_BUFFER_SIZE                                                = 8192;

	/**
	 * Unlike the FTP_CMD_ constants this is not a command verb; by its prefix it is a word sent as
	 * the argument of the SITE command.
	 */
	public static final String FTP_SITE_SOURCETIME                                                = "SOURCETIME";
	/**
	 * Command verbs as they go on the wire: the verb, then a space and its argument where it takes
	 * one, then FTP_EOL.
	 */
	public static final String FTP_CMD_ABORT                                                      = "ABOR";
	public static final String FTP_CMD_QUIT                                                       = "QUIT";
	public static final String FTP_CMD_CHANGE_TO_PARENT_DIRECTORY                                 = "CDUP";
	public static final String FTP_CMD_CHANGE_WORKING_DIRECTORY                                   = "CWD";
	public static final String FTP_CMD_PRINT_WORKING_DIRECTORY                                    = "PWD";
	public static final String FTP_CMD_DATA_PORT                                                  = "PORT";
	public static final String FTP_CMD_DELETE                                                     = "DELE";
	public static final String FTP_CMD_MAKE_DIRECTORY                                             = "MKD";
	public static final String FTP_CMD_NAME_LIST                                                  = "NLST";
	public static final String FTP_CMD_LIST                                                       = "LIST";
	public static final String FTP_CMD_REMOVE_DIRECTORY                                           = "RMD";
	public static final String FTP_CMD_RENAME_FROM                                                = "RNFR";
	public static final String FTP_CMD_RENAME_TO                                                  = "RNTO";
	public static final String FTP_CMD_RESTART                                                    = "REST";
	public static final String FTP_CMD_SITE                                                       = "SITE";
	public static final String FTP_CMD_RETRIEVE                                                   = "RETR";
	public static final String FTP_CMD_STORE                                                      = "STOR";
	public static final String FTP_CMD_SIZE                                                       = "SIZE";
	public static final String FTP_CMD_NOOP                                                       = "NOOP";
	/**
	 * Codes from 100 to 199 are preliminary: the server accepted the command and will send one
	 * more reply when the action ends, so a reader must wait for that reply.
	 */
	public static final int    FTP_RET_RESTART_MARKER_REPLY                                       = 110;
	public static final int    FTP_RET_SERVICE_READY_IN_NNN_MINUTES                               = 120;
	public static final int    FTP_RET_DATA_CONNECTION_ALREADY_OPEN                               = 125;
	public static final int    FTP_RET_FILE_STATUS_OKAY                                           = 150;
	/**
	 * Codes from 200 to 299 mean the command finished successfully.
	 */
	public static final int    FTP_RET_COMMAND_OKAY                                               = 200;
	/**
	 * Both 202 and 502 mean "not implemented", so the suffix holds the code to tell the two names
	 * apart.
	 */
	public static final int    FTP_RET_COMMAND_NOT_IMPLEMENTED_202                                = 202;
	public static final int    FTP_RET_SYSTEM_STATUS_REPLY                                        = 211;
	public static final int    FTP_RET_DIRECTORY_STATUS                                           = 212;
	public static final int    FTP_RET_FILE_STATUS                                                = 213;
	public static final int    FTP_RET_HELP_MESSAGE                                               = 214;
	public static final int    FTP_RET_NAME_SYSTEM_TYPE                                           = 215;
	public static final int    FTP_RET_SERVICE_READY                                              = 220;
	public static final int    FTP_RET_CLOSING_CONTROL_CONNECTION                                 = 221;
	public static final int    FTP_RET_DATA_CONNECTION_OPEN_NO_TRANSFER_IN_PROGRESS               = 225;
	public static final int    FTP_RET_CLOSING_DATA_CONNECTION                                    = 226;
	public static final int    FTP_RET_ENTERING_PASSIVE_MODE                                      = 227;
	public static final int    FTP_RET_USER_LOGGED_IN                                             = 230;
	public static final int    FTP_RET_REQUESTED_FILE_ACTION_OKAY                                 = 250;
	public static final int    FTP_RET_PATHNAME_CREATED                                           = 257;
	/**
	 * Codes from 300 to 399 mean the command was accepted but needs a following command, such as
	 * PASS after 331 or RNTO after the 350 that answers RNFR.
	 */
	public static final int    FTP_RET_USER_NAME_OKAY_NEED_PASSWORD                               = 331;
	public static final int    FTP_RET_NEED_ACCOUNT_FOR_LOGIN                                     = 332;
	public static final int    FTP_RET_REQUESTED_FILE_ACTION_PENDING_FURTHER_INFORMATION          = 350;
	/**
	 * Codes from 400 to 499 are transient failures, so the same command may succeed if it is sent
	 * again later.
	 */
	public static final int    FTP_RET_SVC_NOT_AVAILABLE                                          = 421;
	public static final int    FTP_RET_CANT_OPEN_DATA_CONNECTION                                  = 425;
	public static final int    FTP_RET_CONNECTION_CLOSED_TRANSFER_ABORTED                         = 426;
	public static final int    FTP_RET_REQUESTED_FILE_ACTION_NOT_TAKEN                            = 450;
	public static final int    FTP_RET_REQUESTED_ACTION_ABORTED                                   = 451;
	public static final int    FTP_RET_REQUESTED_ACTION_NOT_TAKEN_452                             = 452;
	/**
	 * Codes from 500 to 599 are permanent failures, so sending the same command again without
	 * changes gets the same answer.
	 */
	public static final int    FTP_RET_SYNTAX_ERROR_COMMAND_UNRECOGNIZED                          = 500;
	public static final int    FTP_RET_SYNTAX_ERROR_IN_PARAMETERS_OR_ARGUMENTS                    = 501;
	public static final int    FTP_RET_COMMAND_NOT_IMPLEMENTED_502                                = 502;
	public static final int    FTP_RET_BAD_SEQUENCE_OF_COMMANDS                                   = 503;
	public static final int    FTP_RET_COMMAND_NOT_IMPLEMENTED_FOR_THAT_PARAMETER                 = 504;
	public static final int    FTP_RET_NOT_LOGGED_IN                                              = 530;
	public static final int    FTP_RET_NEED_ACCOUNT_FOR_STORING_FILES                             = 532;
	/**
	 * Has the same value, 450, as FTP_RET_REQUESTED_FILE_ACTION_NOT_TAKEN, so the two cannot both
	 * be case labels in one switch, and either name matches a 450 reply.
	 */
	public static final int    FTP_RET_REQUESTED_ACTION_NOT_TAKEN_450                             = 450;
	public static final int    FTP_RET_REQUESTED_ACTION_NOT_TAKEN_550                             = 550;
	public static final int    FTP_RET_REQUESTED_ACTION_ABORTED_PAGE_TYPE_UNKNOWN                 = 551;
	public static final int    FTP_RET_REQUESTED_FILE_ACTION_ABORTED_EXCEEDED_STORAGE             = 552;
	public static final int    FTP_RET_REQUESTED_ACTION_NOT_TAKEN_FILE_NAME_NOT_ALLOWED           = 553;

}
