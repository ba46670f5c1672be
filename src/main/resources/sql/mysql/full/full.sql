-- Full schema for an empty database (MySQL / MariaDB), run by license/DatabaseUpgrader.
-- The upgrader splits this file on semicolons, so none may appear inside comments or strings.
-- Columns are the snake_case names of the entity fields (data/repository/manage/entity).

CREATE TABLE IF NOT EXISTS `ai_answer_record` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `question` LONGTEXT NULL,
  `answer` LONGTEXT NULL,
  `source_pages` LONGTEXT NULL,
  `space_id` BIGINT NULL,
  `space_uuid` VARCHAR(255) NULL,
  `integrate_uuid` VARCHAR(255) NULL,
  `question_from` INT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_app_chat` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `app_id` BIGINT NULL,
  `user_uuid` VARCHAR(255) NULL,
  `chat_uuid` VARCHAR(255) NULL,
  `abstract_title` VARCHAR(1000) NULL,
  `chat_num` INT NOT NULL DEFAULT 0,
  `usage_tokens` INT NOT NULL DEFAULT 0,
  `new_user_flag` INT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_app_chat_msg` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `chat_id` BIGINT NULL,
  `source_pages` LONGTEXT NULL,
  `use_time` INT NULL,
  `usage_tokens` INT NOT NULL DEFAULT 0,
  `question` LONGTEXT NULL,
  `prompt` LONGTEXT NULL,
  `answer` LONGTEXT NULL,
  `logic_flow` LONGTEXT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`),
  KEY idx_chat_id (chat_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_app_function` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `func_name` VARCHAR(1000) NULL,
  `func_desc` TEXT NULL,
  `visible_rang` INT NULL,
  `func_main` TEXT NULL,
  `func_code` LONGTEXT NULL,
  `func_params` TEXT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_app_statistic` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `app_id` BIGINT NULL,
  `user_uuid` VARCHAR(255) NULL,
  `chat_uuid` VARCHAR(255) NULL,
  `chat_num` INT NOT NULL DEFAULT 0,
  `usage_tokens` INT NOT NULL DEFAULT 0,
  `new_user_flag` INT NULL,
  `dt` INT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY uk_app_statistic (app_id, chat_uuid, dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_application` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `uuid` VARCHAR(255) NULL,
  `app_name` VARCHAR(1000) NULL,
  `app_desc` TEXT NULL,
  `prompt_text` TEXT NULL,
  `prologue_text` TEXT NULL,
  `space_ids` TEXT NULL,
  `chat_icon` TEXT NULL,
  `entrance_icon` TEXT NULL,
  `no_ref_answer` TEXT NULL,
  `share_status` INT NULL,
  `login_required` INT NULL,
  `enable_deep_think` INT NULL,
  `develop_mode` INT NULL,
  `history_chat_num` INT NULL,
  `flow_content` LONGTEXT NULL,
  `display_language` VARCHAR(255) NULL,
  `user_color` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_inner_chat` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_uuid` VARCHAR(255) NULL,
  `chat_uuid` VARCHAR(255) NULL,
  `abstract_title` VARCHAR(1000) NULL,
  `chat_num` INT NOT NULL DEFAULT 0,
  `usage_tokens` INT NOT NULL DEFAULT 0,
  `new_user_flag` INT NULL,
  `space_uuid` VARCHAR(255) NULL,
  `space_id` BIGINT NULL,
  `integrate_uuid` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_inner_chat_msg` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `answer` LONGTEXT NULL,
  `chat_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `prompt` LONGTEXT NULL,
  `question` LONGTEXT NULL,
  `source_pages` LONGTEXT NULL,
  `usage_tokens` INT NOT NULL DEFAULT 0,
  `use_time` INT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`),
  KEY idx_chat_id (chat_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_inner_statistic` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_uuid` VARCHAR(255) NULL,
  `chat_uuid` VARCHAR(255) NULL,
  `new_user_flag` INT NULL,
  `chat_num` INT NOT NULL DEFAULT 0,
  `usage_tokens` INT NOT NULL DEFAULT 0,
  `dt` INT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY uk_inner_statistic (chat_uuid, dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_page` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `char_num` INT NULL,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `page_content` LONGTEXT NULL,
  `page_id` BIGINT NULL,
  `page_name` VARCHAR(1000) NULL,
  `page_status` INT NULL,
  `segment_num` INT NULL,
  `space_id` BIGINT NULL,
  `update_time` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY idx_space_page (space_id, page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_page_segment` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `page_id` BIGINT NULL,
  `search_content` LONGTEXT NULL,
  `segment_content` LONGTEXT NULL,
  `segment_hash` VARCHAR(255) NULL,
  `space_id` BIGINT NULL,
  `update_time` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY idx_space_page (space_id, page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_qywx_kf_msg` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `event_type` VARCHAR(255) NULL,
  `external_userid` VARCHAR(255) NULL,
  `msg_id` VARCHAR(255) NULL,
  `msg_status` INT NULL DEFAULT 0,
  `msg_type` VARCHAR(255) NULL,
  `next_cursor` VARCHAR(255) NULL,
  `open_kf_id` VARCHAR(255) NULL,
  `origin` INT NULL,
  `send_time` DATETIME NULL,
  `text_content` LONGTEXT NULL,
  `welcome_code` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_third_party_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `app_aes_key` VARCHAR(255) NULL,
  `app_key` VARCHAR(255) NULL,
  `app_secret` VARCHAR(255) NULL,
  `app_token` VARCHAR(255) NULL,
  `card_template_id` VARCHAR(255) NULL,
  `config_id` BIGINT NULL,
  `config_type` INT NULL,
  `corp_id` VARCHAR(255) NULL,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `third_party_type` INT NULL,
  `wellcome_msg` TEXT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ai_third_party_sync` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `api_key` VARCHAR(255) NULL,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `space_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `auth_info` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `auth_name` VARCHAR(255) NULL,
  `auth_desc` TEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `department` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `department_desc` TEXT NULL,
  `department_name` VARCHAR(1000) NULL,
  `external_id` VARCHAR(255) NULL,
  `parent_id` BIGINT NULL,
  `seq_no` INT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `page_action_log` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `action_type` INT NULL,
  `auth_type` INT NULL,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `include_children_dept` INT NULL,
  `include_children_page` INT NULL,
  `page_id` BIGINT NULL,
  `space_id` BIGINT NULL,
  `target_dept_id` BIGINT NULL,
  `target_dept_name` VARCHAR(255) NULL,
  `target_user_id` BIGINT NULL,
  `target_user_name` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `page_view_log` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `view_source` INT NULL,
  `view_user_id` VARCHAR(255) NULL,
  `view_user` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id),
  KEY idx_view_user (view_user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `system_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `config_key` VARCHAR(255) NULL,
  `config_value` LONGTEXT NULL,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`),
  KEY idx_config_key (config_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_auth` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_id` BIGINT NULL,
  `auth_id` BIGINT NULL,
  `creation_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_uid` BIGINT NULL,
  PRIMARY KEY (`id`),
  KEY idx_user_id (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_data_auth` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_uid` BIGINT NULL,
  `creation_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `del_flag` INT NULL DEFAULT 0,
  `department_id` BIGINT NULL,
  `expiration_time` DATETIME NULL,
  `include_children` INT NULL,
  `include_children_page` INT NULL,
  `space_id` BIGINT NULL,
  `sys_module_id` BIGINT NULL,
  `sys_module_type` INT NULL,
  `update_time` DATETIME NULL,
  `update_uid` BIGINT NULL,
  `user_id` BIGINT NULL,
  PRIMARY KEY (`id`),
  KEY idx_module (sys_module_id),
  KEY idx_user_id (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_department` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_id` BIGINT NULL,
  `department_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_user_id (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_info` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `avatar` VARCHAR(1000) NULL,
  `create_uid` BIGINT NULL,
  `creation_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `del_flag` INT NULL DEFAULT 0,
  `email` VARCHAR(255) NULL,
  `language` VARCHAR(255) NULL,
  `last_login_time` DATETIME NULL,
  `password` VARCHAR(255) NULL,
  `phone` VARCHAR(255) NULL,
  `send_code_time` DATETIME NULL,
  `sex` INT NULL,
  `update_time` DATETIME NULL,
  `user_desc` TEXT NULL,
  `user_name` VARCHAR(255) NULL,
  `user_no` VARCHAR(255) NULL,
  `user_status` INT NULL,
  `verify_code` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_user_no (user_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_login_log` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_no` VARCHAR(255) NULL,
  `login_status` INT NULL,
  `login_ip` VARCHAR(255) NULL,
  `user_agent` TEXT NULL,
  `error_info` TEXT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_message` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `msg_type` INT NULL,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `data_desc` TEXT NULL,
  `operator_user_id` BIGINT NULL,
  `operator_user_name` VARCHAR(255) NULL,
  `accept_user_id` BIGINT NULL,
  `msg_content` LONGTEXT NULL,
  `msg_status` INT NULL,
  `creation_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY idx_accept_user (accept_user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_setting` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_id` BIGINT NULL,
  `name` VARCHAR(1000) NULL,
  `value` VARCHAR(255) NULL,
  `del_flag` INT NULL DEFAULT 0,
  `creation_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `update_time` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY idx_user_id (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_api_env_service` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `environment_id` BIGINT NULL,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `service_id` BIGINT NULL,
  `service_url` VARCHAR(1000) NULL,
  `space_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_api_environment` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `environment_name` VARCHAR(1000) NULL,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `seq_no` INT NULL,
  `share_env` INT NULL,
  `space_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_api_service` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `seq_no` INT NULL,
  `service_name` VARCHAR(1000) NULL,
  `space_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_custom_component` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `component_code` VARCHAR(255) NULL,
  `component_name` VARCHAR(1000) NULL,
  `component_desc` TEXT NULL,
  `component_content` LONGTEXT NULL,
  `component_status` INT NULL,
  `template_code` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_domain_mapping` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `visit_domain` VARCHAR(1000) NULL,
  `mapping_type` INT NULL,
  `mapping_id` BIGINT NULL,
  `mapping_uuid` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_dynamic_password` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `source_id` BIGINT NULL,
  `source_type` INT NULL,
  `password_desc` TEXT NULL,
  `share_password` VARCHAR(255) NULL,
  `single_visit` INT NULL,
  `allow_use_num` INT NULL,
  `used_num` INT NOT NULL DEFAULT 0,
  `expiry_day` INT NULL,
  `source_from` INT NULL,
  `order_no` VARCHAR(255) NULL,
  `order_status` INT NULL,
  `ware_name` VARCHAR(1000) NULL,
  `ware_price` BIGINT NULL,
  `ware_password` VARCHAR(255) NULL,
  `ware_payment_info` TEXT NULL,
  `visit_ip` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_dynamic_password_visit` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `dynamic_password_id` BIGINT NULL,
  `visit_ip` VARCHAR(255) NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_integrate` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `integrate_name` VARCHAR(1000) NULL,
  `integrate_desc` TEXT NULL,
  `uuid` VARCHAR(255) NULL,
  `space_uuid` VARCHAR(255) NULL,
  `charge_user_id` BIGINT NULL,
  `charge_user_name` VARCHAR(255) NULL,
  `logo_url` VARCHAR(1000) NULL,
  `integrate_title` TEXT NULL,
  `home_page_content` LONGTEXT NULL,
  `menu_content` LONGTEXT NULL,
  `show_home_page` INT NULL,
  `integrate_status` INT NULL,
  `statistics_key` VARCHAR(255) NULL,
  `share_enable_password` INT NULL,
  `share_password` VARCHAR(255) NULL,
  `share_password_tips` VARCHAR(255) NULL,
  `share_enable_probation` INT NULL,
  `share_enable_payment` INT NULL,
  `share_price` BIGINT NULL,
  `share_single_visit` INT NULL,
  `share_allow_use_num` INT NULL,
  `share_expiry_day` INT NULL,
  `version_control` INT NULL,
  `ad_enable` INT NULL,
  `ad_list` TEXT NULL,
  `display_setting` TEXT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `ai_page_id` VARCHAR(255) NULL,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `del_flag` INT NULL DEFAULT 0,
  `edit_type` INT NULL,
  `editor_type` INT NULL,
  `file_extension` VARCHAR(255) NULL,
  `from_page_id` BIGINT NULL,
  `name` VARCHAR(1000) NULL,
  `node_type` INT NULL,
  `parent_id` BIGINT NULL,
  `quote_page_id` BIGINT NULL,
  `release_status` INT NULL,
  `seq_no` INT NULL,
  `share_expiration_date` DATETIME NULL,
  `share_flag` INT NULL,
  `share_include_children` INT NULL,
  `share_password` VARCHAR(255) NULL,
  `space_id` BIGINT NULL,
  `update_time` DATETIME NULL,
  `update_user_id` BIGINT NULL,
  `update_user_name` VARCHAR(255) NULL,
  `uuid` VARCHAR(255) NULL,
  `view_num` INT NOT NULL DEFAULT 0,
  `zan_num` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY idx_space_parent (space_id, parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_comment` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `content` LONGTEXT NULL,
  `del_flag` INT NULL DEFAULT 0,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `update_time` DATETIME NULL,
  `update_user_id` BIGINT NULL,
  `update_user_name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_content` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `content` LONGTEXT NULL,
  `edit_content` LONGTEXT NULL,
  `page_id` BIGINT NULL,
  `preview` TEXT NULL,
  `search_content` LONGTEXT NULL,
  `space_id` BIGINT NULL,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_favorite` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `user_id` BIGINT NULL,
  `favorite` INT NULL,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `update_time` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY idx_user_page (user_id, page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_file` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `data_id` BIGINT NULL,
  `del_flag` INT NULL DEFAULT 0,
  `download_num` INT NOT NULL DEFAULT 0,
  `file_name` VARCHAR(1000) NULL,
  `file_origin` INT NULL,
  `file_size` BIGINT NULL,
  `file_source` INT NULL,
  `file_url` VARCHAR(1000) NULL,
  `integrate_id` BIGINT NULL,
  `object_path` VARCHAR(1000) NULL,
  `page_id` BIGINT NULL,
  `space_id` BIGINT NULL,
  `storage_type` INT NULL,
  `update_time` DATETIME NULL,
  `update_user_id` BIGINT NULL,
  `update_user_name` VARCHAR(255) NULL,
  `uuid` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_history` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `content` LONGBLOB NULL,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `del_flag` INT NULL DEFAULT 0,
  `description` TEXT NULL,
  `name` VARCHAR(1000) NULL,
  `page_id` BIGINT NULL,
  `preview` LONGBLOB NULL,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_tags` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `tag_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_template` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `tag_name` VARCHAR(1000) NULL,
  `share_status` INT NULL,
  `yn` INT NULL DEFAULT 1,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_version` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `version_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `space_id` BIGINT NULL,
  `parent_id` BIGINT NULL,
  `name` VARCHAR(1000) NULL,
  `seq_no` INT NULL,
  `editor_type` INT NULL,
  `content` LONGTEXT NULL,
  `preview` TEXT NULL,
  `search_content` LONGTEXT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  `file_extension` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_version_space (version_id, space_id),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_page_zan` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `update_time` DATETIME NULL,
  `update_user_id` BIGINT NULL,
  `update_user_name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  KEY idx_page_id (page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_share_comment` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `comment_url` VARCHAR(1000) NULL,
  `integrate_uuid` VARCHAR(255) NULL,
  `select_text` TEXT NULL,
  `feedback_type` INT NULL,
  `process_status` INT NULL DEFAULT 0,
  `comment_text` TEXT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_space` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `ai_kb_id` VARCHAR(255) NULL,
  `ai_sync_enable` INT NULL,
  `annex_open_type` INT NULL,
  `copy_control` INT NULL,
  `copy_control_line` INT NULL,
  `cover_url` VARCHAR(1000) NULL,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user_name` VARCHAR(255) NULL,
  `del_flag` INT NULL DEFAULT 0,
  `edit_type` INT NULL,
  `global_variables` TEXT NULL,
  `group_id` BIGINT NULL,
  `logo_url` VARCHAR(1000) NULL,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `name` VARCHAR(1000) NULL,
  `new_page_position` INT NULL,
  `open_doc` INT NULL,
  `release_control` INT NULL,
  `seq_no` INT NULL,
  `share_allow_use_num` INT NULL,
  `share_display` TEXT NULL,
  `share_enable_password` INT NULL,
  `share_enable_payment` INT NULL,
  `share_enable_probation` INT NULL,
  `share_expiry_day` INT NULL,
  `share_password` VARCHAR(255) NULL,
  `share_password_tips` VARCHAR(255) NULL,
  `share_price` BIGINT NULL,
  `share_probation_ids` TEXT NULL,
  `share_single_visit` INT NULL,
  `space_explain` TEXT NULL,
  `statistics_key` VARCHAR(255) NULL,
  `type` INT NULL,
  `uuid` VARCHAR(255) NULL,
  `version_control` INT NULL,
  `viewer_allowed_export` INT NULL,
  PRIMARY KEY (`id`),
  KEY idx_uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_space_background` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `tag_name` VARCHAR(1000) NULL,
  `config_type` INT NULL,
  `background` TEXT NULL,
  `color_type` INT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_space_favorite` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `del_flag` INT NULL DEFAULT 0,
  `space_id` BIGINT NULL,
  `user_id` BIGINT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_space_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `group_name` VARCHAR(1000) NULL,
  `seq_no` INT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `create_user_id` BIGINT NULL,
  `create_user` VARCHAR(255) NULL,
  `modified` DATETIME NULL,
  `modify_user_id` BIGINT NULL,
  `modify_user` VARCHAR(255) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_statistics_action_flow` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_id` BIGINT NULL,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `create_page_num` INT NOT NULL DEFAULT 0,
  `update_page_num` INT NOT NULL DEFAULT 0,
  `visit_count` INT NOT NULL DEFAULT 0,
  `zan_num` INT NOT NULL DEFAULT 0,
  `favorite_num` INT NOT NULL DEFAULT 0,
  `comment_num` INT NOT NULL DEFAULT 0,
  `dt` INT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY uk_action_flow (dt, space_id, page_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_statistics_page_dt` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `page_id` BIGINT NULL,
  `page_name` VARCHAR(1000) NULL,
  `visit_user_num` INT NOT NULL DEFAULT 0,
  `visit_count` INT NOT NULL DEFAULT 0,
  `comment_num` INT NOT NULL DEFAULT 0,
  `zan_num` INT NOT NULL DEFAULT 0,
  `favorite_num` INT NOT NULL DEFAULT 0,
  `dt` INT NULL,
  `show_dt` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_statistics_total_dt` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `space_id` BIGINT NULL,
  `total_page_num` INT NOT NULL DEFAULT 0,
  `create_page_num` INT NOT NULL DEFAULT 0,
  `update_page_num` INT NOT NULL DEFAULT 0,
  `visit_user_num` INT NOT NULL DEFAULT 0,
  `visit_count` INT NOT NULL DEFAULT 0,
  `comment_num` INT NOT NULL DEFAULT 0,
  `zan_num` INT NOT NULL DEFAULT 0,
  `favorite_num` INT NOT NULL DEFAULT 0,
  `dt` INT NULL,
  `show_dt` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_statistics_user_dt` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `dt` INT NULL,
  `space_id` BIGINT NULL,
  `user_id` BIGINT NULL,
  `user_name` VARCHAR(255) NULL,
  `show_dt` VARCHAR(255) NULL,
  `create_page_num` INT NOT NULL DEFAULT 0,
  `update_page_num` INT NOT NULL DEFAULT 0,
  `visit_count` INT NOT NULL DEFAULT 0,
  `zan_num` INT NOT NULL DEFAULT 0,
  `favorite_num` INT NOT NULL DEFAULT 0,
  `comment_num` INT NOT NULL DEFAULT 0,
  `received_visit_count` INT NOT NULL DEFAULT 0,
  `received_zan_num` INT NOT NULL DEFAULT 0,
  `received_favorite_num` INT NOT NULL DEFAULT 0,
  `received_comment_num` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_tags` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `parent_id` BIGINT NULL,
  `seq_no` INT NULL,
  `space_id` BIGINT NULL,
  `tag_color` VARCHAR(255) NULL,
  `tag_icon` VARCHAR(1000) NULL,
  `tag_name` VARCHAR(1000) NULL,
  `tag_type` INT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_version_control` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `home_page_content` LONGTEXT NULL,
  `integrate_title` TEXT NULL,
  `logo_url` VARCHAR(1000) NULL,
  `menu_content` LONGTEXT NULL,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `show_home_page` INT NULL,
  `source_id` BIGINT NULL,
  `source_type` INT NULL,
  `space_uuid` VARCHAR(255) NULL,
  `statistics_key` VARCHAR(255) NULL,
  `target_version_id` BIGINT NULL,
  `version_name` VARCHAR(1000) NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_webhook_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `modified` DATETIME NULL,
  `modify_user` VARCHAR(255) NULL,
  `modify_user_id` BIGINT NULL,
  `notify_events` TEXT NULL,
  `notify_frequency` INT NULL,
  `notify_name` VARCHAR(1000) NULL,
  `notify_source` VARCHAR(255) NULL,
  `notify_url` VARCHAR(1000) NULL,
  `page_id` BIGINT NULL,
  `scope_type` INT NULL,
  `space_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wiki_webhook_log` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_user` VARCHAR(255) NULL,
  `create_user_id` BIGINT NULL,
  `created` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  `event_type` VARCHAR(255) NULL,
  `log_content` LONGTEXT NULL,
  `notify_url` VARCHAR(1000) NULL,
  `webhook_id` BIGINT NULL,
  `yn` INT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Seed: the first account, admin (password Admin@123456, stored as plain MD5 hex, which
-- SecurityUtil.validatePassword accepts besides the salted MD5), holding every authority.
INSERT INTO `auth_info` (`id`, `auth_name`, `auth_desc`) VALUES
  (1, 'SYSTEM_MANAGE', '系统管理权'),
  (2, 'WIKI_CREATE_SPACE', '空间创建权'),
  (3, 'INTEGRATE_MANAGE', '文集管理权'),
  (4, 'AI_APP_MANAGE', 'AI应用管理权'),
  (5, 'USER_MANAGE', '用户管理权');

INSERT INTO `user_info` (`id`, `user_no`, `user_name`, `password`, `sex`, `user_status`, `del_flag`, `creation_time`, `update_time`)
VALUES (1, 'admin', 'admin', '0f2797f2182804d0cc7f0b85d254c146', 2, 1, 0, now(), now());

INSERT INTO `user_auth` (`user_id`, `auth_id`, `creation_time`, `create_uid`)
SELECT 1, `id`, now(), 1 FROM `auth_info`;
