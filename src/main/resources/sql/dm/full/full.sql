-- Full schema for an empty Dameng (DM8) database, run by license/DatabaseUpgrader when
-- aibp.doc.manage.datasource.type is dm: the tables of ../../mysql/full/full.sql in Dameng's SQL
-- (IDENTITY ids, TEXT/BLOB, indexes as CREATE INDEX with schema-wide names, IDENTITY_INSERT for the seed).
-- The upgrader splits this file on semicolons, so none may appear inside comments or strings.
-- Unquoted names are stored in upper case, as the unquoted names in the mappers are read.

CREATE TABLE ai_answer_record (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  question TEXT NULL,
  answer TEXT NULL,
  source_pages TEXT NULL,
  space_id BIGINT NULL,
  space_uuid VARCHAR(255) NULL,
  integrate_uuid VARCHAR(255) NULL,
  question_from INT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_app_chat (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  app_id BIGINT NULL,
  user_uuid VARCHAR(255) NULL,
  chat_uuid VARCHAR(255) NULL,
  abstract_title VARCHAR(1000) NULL,
  chat_num INT DEFAULT 0 NOT NULL,
  usage_tokens INT DEFAULT 0 NOT NULL,
  new_user_flag INT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_app_chat_msg (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  chat_id BIGINT NULL,
  source_pages TEXT NULL,
  use_time INT NULL,
  usage_tokens INT DEFAULT 0 NOT NULL,
  question TEXT NULL,
  prompt TEXT NULL,
  answer TEXT NULL,
  logic_flow TEXT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE INDEX ai_app_chat_msg_idx_chat_id ON ai_app_chat_msg (chat_id);

CREATE TABLE ai_app_function (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  func_name VARCHAR(1000) NULL,
  func_desc TEXT NULL,
  visible_rang INT NULL,
  func_main TEXT NULL,
  func_code TEXT NULL,
  func_params TEXT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_app_statistic (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  app_id BIGINT NULL,
  user_uuid VARCHAR(255) NULL,
  chat_uuid VARCHAR(255) NULL,
  chat_num INT DEFAULT 0 NOT NULL,
  usage_tokens INT DEFAULT 0 NOT NULL,
  new_user_flag INT NULL,
  dt INT NULL,
  PRIMARY KEY (id)
);

CREATE UNIQUE INDEX ai_app_statistic_uk_app_statistic ON ai_app_statistic (app_id, chat_uuid, dt);

CREATE TABLE ai_application (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  uuid VARCHAR(255) NULL,
  app_name VARCHAR(1000) NULL,
  app_desc TEXT NULL,
  prompt_text TEXT NULL,
  prologue_text TEXT NULL,
  space_ids TEXT NULL,
  chat_icon TEXT NULL,
  entrance_icon TEXT NULL,
  no_ref_answer TEXT NULL,
  share_status INT NULL,
  login_required INT NULL,
  enable_deep_think INT NULL,
  develop_mode INT NULL,
  history_chat_num INT NULL,
  flow_content TEXT NULL,
  display_language VARCHAR(255) NULL,
  user_color VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_inner_chat (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_uuid VARCHAR(255) NULL,
  chat_uuid VARCHAR(255) NULL,
  abstract_title VARCHAR(1000) NULL,
  chat_num INT DEFAULT 0 NOT NULL,
  usage_tokens INT DEFAULT 0 NOT NULL,
  new_user_flag INT NULL,
  space_uuid VARCHAR(255) NULL,
  space_id BIGINT NULL,
  integrate_uuid VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_inner_chat_msg (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  answer TEXT NULL,
  chat_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  prompt TEXT NULL,
  question TEXT NULL,
  source_pages TEXT NULL,
  usage_tokens INT DEFAULT 0 NOT NULL,
  use_time INT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE INDEX ai_inner_chat_msg_idx_chat_id ON ai_inner_chat_msg (chat_id);

CREATE TABLE ai_inner_statistic (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_uuid VARCHAR(255) NULL,
  chat_uuid VARCHAR(255) NULL,
  new_user_flag INT NULL,
  chat_num INT DEFAULT 0 NOT NULL,
  usage_tokens INT DEFAULT 0 NOT NULL,
  dt INT NULL,
  PRIMARY KEY (id)
);

CREATE UNIQUE INDEX ai_inner_statistic_uk_inner_statistic ON ai_inner_statistic (chat_uuid, dt);

CREATE TABLE ai_page (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  char_num INT NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  page_content TEXT NULL,
  page_id BIGINT NULL,
  page_name VARCHAR(1000) NULL,
  page_status INT NULL,
  segment_num INT NULL,
  space_id BIGINT NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id)
);

CREATE INDEX ai_page_idx_space_page ON ai_page (space_id, page_id);

CREATE TABLE ai_page_segment (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  page_id BIGINT NULL,
  search_content TEXT NULL,
  segment_content TEXT NULL,
  segment_hash VARCHAR(255) NULL,
  space_id BIGINT NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id)
);

CREATE INDEX ai_page_segment_idx_space_page ON ai_page_segment (space_id, page_id);

CREATE TABLE ai_qywx_kf_msg (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  event_type VARCHAR(255) NULL,
  external_userid VARCHAR(255) NULL,
  msg_id VARCHAR(255) NULL,
  msg_status INT DEFAULT 0 NULL,
  msg_type VARCHAR(255) NULL,
  next_cursor VARCHAR(255) NULL,
  open_kf_id VARCHAR(255) NULL,
  origin INT NULL,
  send_time DATETIME NULL,
  text_content TEXT NULL,
  welcome_code VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_third_party_config (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  app_aes_key VARCHAR(255) NULL,
  app_key VARCHAR(255) NULL,
  app_secret VARCHAR(255) NULL,
  app_token VARCHAR(255) NULL,
  card_template_id VARCHAR(255) NULL,
  config_id BIGINT NULL,
  config_type INT NULL,
  corp_id VARCHAR(255) NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  third_party_type INT NULL,
  wellcome_msg TEXT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ai_third_party_sync (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  api_key VARCHAR(255) NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  space_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE auth_info (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  auth_name VARCHAR(255) NULL,
  auth_desc TEXT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE department (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  department_desc TEXT NULL,
  department_name VARCHAR(1000) NULL,
  external_id VARCHAR(255) NULL,
  parent_id BIGINT NULL,
  seq_no INT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE page_action_log (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  action_type INT NULL,
  auth_type INT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  include_children_dept INT NULL,
  include_children_page INT NULL,
  page_id BIGINT NULL,
  space_id BIGINT NULL,
  target_dept_id BIGINT NULL,
  target_dept_name VARCHAR(255) NULL,
  target_user_id BIGINT NULL,
  target_user_name VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE INDEX page_action_log_idx_page_id ON page_action_log (page_id);

CREATE TABLE page_view_log (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  view_source INT NULL,
  view_user_id VARCHAR(255) NULL,
  view_user VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  PRIMARY KEY (id)
);

CREATE INDEX page_view_log_idx_page_id ON page_view_log (page_id);
CREATE INDEX page_view_log_idx_view_user ON page_view_log (view_user_id);

CREATE TABLE system_config (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  config_key VARCHAR(255) NULL,
  config_value TEXT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE INDEX system_config_idx_config_key ON system_config (config_key);

CREATE TABLE user_auth (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_id BIGINT NULL,
  auth_id BIGINT NULL,
  creation_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_uid BIGINT NULL,
  PRIMARY KEY (id)
);

CREATE INDEX user_auth_idx_user_id ON user_auth (user_id);

CREATE TABLE user_data_auth (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_uid BIGINT NULL,
  creation_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  del_flag INT DEFAULT 0 NULL,
  department_id BIGINT NULL,
  expiration_time DATETIME NULL,
  include_children INT NULL,
  include_children_page INT NULL,
  space_id BIGINT NULL,
  sys_module_id BIGINT NULL,
  sys_module_type INT NULL,
  update_time DATETIME NULL,
  update_uid BIGINT NULL,
  user_id BIGINT NULL,
  PRIMARY KEY (id)
);

CREATE INDEX user_data_auth_idx_module ON user_data_auth (sys_module_id);
CREATE INDEX user_data_auth_idx_user_id ON user_data_auth (user_id);

CREATE TABLE user_department (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_id BIGINT NULL,
  department_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX user_department_idx_user_id ON user_department (user_id);

CREATE TABLE user_info (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  avatar VARCHAR(1000) NULL,
  create_uid BIGINT NULL,
  creation_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  del_flag INT DEFAULT 0 NULL,
  email VARCHAR(255) NULL,
  language VARCHAR(255) NULL,
  last_login_time DATETIME NULL,
  password VARCHAR(255) NULL,
  phone VARCHAR(255) NULL,
  send_code_time DATETIME NULL,
  sex INT NULL,
  update_time DATETIME NULL,
  user_desc TEXT NULL,
  user_name VARCHAR(255) NULL,
  user_no VARCHAR(255) NULL,
  user_status INT NULL,
  verify_code VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX user_info_idx_user_no ON user_info (user_no);

CREATE TABLE user_login_log (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_no VARCHAR(255) NULL,
  login_status INT NULL,
  login_ip VARCHAR(255) NULL,
  user_agent TEXT NULL,
  error_info TEXT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  PRIMARY KEY (id)
);

CREATE TABLE user_message (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  msg_type INT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  data_desc TEXT NULL,
  operator_user_id BIGINT NULL,
  operator_user_name VARCHAR(255) NULL,
  accept_user_id BIGINT NULL,
  msg_content TEXT NULL,
  msg_status INT NULL,
  creation_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  PRIMARY KEY (id)
);

CREATE INDEX user_message_idx_accept_user ON user_message (accept_user_id);

CREATE TABLE user_setting (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_id BIGINT NULL,
  name VARCHAR(1000) NULL,
  value VARCHAR(255) NULL,
  del_flag INT DEFAULT 0 NULL,
  creation_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id)
);

CREATE INDEX user_setting_idx_user_id ON user_setting (user_id);

CREATE TABLE wiki_api_env_service (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  environment_id BIGINT NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  service_id BIGINT NULL,
  service_url VARCHAR(1000) NULL,
  space_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_api_environment (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  environment_name VARCHAR(1000) NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  seq_no INT NULL,
  share_env INT NULL,
  space_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_api_service (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  seq_no INT NULL,
  service_name VARCHAR(1000) NULL,
  space_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_custom_component (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  component_code VARCHAR(255) NULL,
  component_name VARCHAR(1000) NULL,
  component_desc TEXT NULL,
  component_content TEXT NULL,
  component_status INT NULL,
  template_code VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_domain_mapping (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  visit_domain VARCHAR(1000) NULL,
  mapping_type INT NULL,
  mapping_id BIGINT NULL,
  mapping_uuid VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_dynamic_password (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  source_id BIGINT NULL,
  source_type INT NULL,
  password_desc TEXT NULL,
  share_password VARCHAR(255) NULL,
  single_visit INT NULL,
  allow_use_num INT NULL,
  used_num INT DEFAULT 0 NOT NULL,
  expiry_day INT NULL,
  source_from INT NULL,
  order_no VARCHAR(255) NULL,
  order_status INT NULL,
  ware_name VARCHAR(1000) NULL,
  ware_price BIGINT NULL,
  ware_password VARCHAR(255) NULL,
  ware_payment_info TEXT NULL,
  visit_ip VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_dynamic_password_visit (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  dynamic_password_id BIGINT NULL,
  visit_ip VARCHAR(255) NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_integrate (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  integrate_name VARCHAR(1000) NULL,
  integrate_desc TEXT NULL,
  uuid VARCHAR(255) NULL,
  space_uuid VARCHAR(255) NULL,
  charge_user_id BIGINT NULL,
  charge_user_name VARCHAR(255) NULL,
  logo_url VARCHAR(1000) NULL,
  integrate_title TEXT NULL,
  home_page_content TEXT NULL,
  menu_content TEXT NULL,
  show_home_page INT NULL,
  integrate_status INT NULL,
  statistics_key VARCHAR(255) NULL,
  share_enable_password INT NULL,
  share_password VARCHAR(255) NULL,
  share_password_tips VARCHAR(255) NULL,
  share_enable_probation INT NULL,
  share_enable_payment INT NULL,
  share_price BIGINT NULL,
  share_single_visit INT NULL,
  share_allow_use_num INT NULL,
  share_expiry_day INT NULL,
  version_control INT NULL,
  ad_enable INT NULL,
  ad_list TEXT NULL,
  display_setting TEXT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_page (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  ai_page_id VARCHAR(255) NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  del_flag INT DEFAULT 0 NULL,
  edit_type INT NULL,
  editor_type INT NULL,
  file_extension VARCHAR(255) NULL,
  from_page_id BIGINT NULL,
  name VARCHAR(1000) NULL,
  node_type INT NULL,
  parent_id BIGINT NULL,
  quote_page_id BIGINT NULL,
  release_status INT NULL,
  seq_no INT NULL,
  share_expiration_date DATETIME NULL,
  share_flag INT NULL,
  share_include_children INT NULL,
  share_password VARCHAR(255) NULL,
  space_id BIGINT NULL,
  update_time DATETIME NULL,
  update_user_id BIGINT NULL,
  update_user_name VARCHAR(255) NULL,
  uuid VARCHAR(255) NULL,
  view_num INT DEFAULT 0 NOT NULL,
  zan_num INT DEFAULT 0 NOT NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_idx_space_parent ON wiki_page (space_id, parent_id);

CREATE TABLE wiki_page_comment (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  content TEXT NULL,
  del_flag INT DEFAULT 0 NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  update_time DATETIME NULL,
  update_user_id BIGINT NULL,
  update_user_name VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_comment_idx_page_id ON wiki_page_comment (page_id);

CREATE TABLE wiki_page_content (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  content TEXT NULL,
  edit_content TEXT NULL,
  page_id BIGINT NULL,
  preview TEXT NULL,
  search_content TEXT NULL,
  space_id BIGINT NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_content_idx_page_id ON wiki_page_content (page_id);

CREATE TABLE wiki_page_favorite (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  user_id BIGINT NULL,
  favorite INT NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_favorite_idx_user_page ON wiki_page_favorite (user_id, page_id);

CREATE TABLE wiki_page_file (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  data_id BIGINT NULL,
  del_flag INT DEFAULT 0 NULL,
  download_num INT DEFAULT 0 NOT NULL,
  file_name VARCHAR(1000) NULL,
  file_origin INT NULL,
  file_size BIGINT NULL,
  file_source INT NULL,
  file_url VARCHAR(1000) NULL,
  integrate_id BIGINT NULL,
  object_path VARCHAR(1000) NULL,
  page_id BIGINT NULL,
  space_id BIGINT NULL,
  storage_type INT NULL,
  update_time DATETIME NULL,
  update_user_id BIGINT NULL,
  update_user_name VARCHAR(255) NULL,
  uuid VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_file_idx_page_id ON wiki_page_file (page_id);

CREATE TABLE wiki_page_history (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  content BLOB NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  del_flag INT DEFAULT 0 NULL,
  description TEXT NULL,
  name VARCHAR(1000) NULL,
  page_id BIGINT NULL,
  preview BLOB NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_history_idx_page_id ON wiki_page_history (page_id);

CREATE TABLE wiki_page_tags (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  tag_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_tags_idx_page_id ON wiki_page_tags (page_id);

CREATE TABLE wiki_page_template (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  tag_name VARCHAR(1000) NULL,
  share_status INT NULL,
  yn INT DEFAULT 1 NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_page_version (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  version_id BIGINT NULL,
  page_id BIGINT NULL,
  space_id BIGINT NULL,
  parent_id BIGINT NULL,
  name VARCHAR(1000) NULL,
  seq_no INT NULL,
  editor_type INT NULL,
  content TEXT NULL,
  preview TEXT NULL,
  search_content TEXT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  file_extension VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_version_idx_version_space ON wiki_page_version (version_id, space_id);
CREATE INDEX wiki_page_version_idx_page_id ON wiki_page_version (page_id);

CREATE TABLE wiki_page_zan (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  update_time DATETIME NULL,
  update_user_id BIGINT NULL,
  update_user_name VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_page_zan_idx_page_id ON wiki_page_zan (page_id);

CREATE TABLE wiki_share_comment (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  comment_url VARCHAR(1000) NULL,
  integrate_uuid VARCHAR(255) NULL,
  select_text TEXT NULL,
  feedback_type INT NULL,
  process_status INT DEFAULT 0 NULL,
  comment_text TEXT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_space (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  ai_kb_id VARCHAR(255) NULL,
  ai_sync_enable INT NULL,
  annex_open_type INT NULL,
  copy_control INT NULL,
  copy_control_line INT NULL,
  cover_url VARCHAR(1000) NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user_name VARCHAR(255) NULL,
  del_flag INT DEFAULT 0 NULL,
  edit_type INT NULL,
  global_variables TEXT NULL,
  group_id BIGINT NULL,
  logo_url VARCHAR(1000) NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  name VARCHAR(1000) NULL,
  new_page_position INT NULL,
  open_doc INT NULL,
  release_control INT NULL,
  seq_no INT NULL,
  share_allow_use_num INT NULL,
  share_display TEXT NULL,
  share_enable_password INT NULL,
  share_enable_payment INT NULL,
  share_enable_probation INT NULL,
  share_expiry_day INT NULL,
  share_password VARCHAR(255) NULL,
  share_password_tips VARCHAR(255) NULL,
  share_price BIGINT NULL,
  share_probation_ids TEXT NULL,
  share_single_visit INT NULL,
  space_explain TEXT NULL,
  statistics_key VARCHAR(255) NULL,
  type INT NULL,
  uuid VARCHAR(255) NULL,
  version_control INT NULL,
  viewer_allowed_export INT NULL,
  PRIMARY KEY (id)
);

CREATE INDEX wiki_space_idx_uuid ON wiki_space (uuid);

CREATE TABLE wiki_space_background (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  tag_name VARCHAR(1000) NULL,
  config_type INT NULL,
  background TEXT NULL,
  color_type INT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_space_favorite (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  del_flag INT DEFAULT 0 NULL,
  space_id BIGINT NULL,
  user_id BIGINT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_space_group (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  group_name VARCHAR(1000) NULL,
  seq_no INT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  create_user_id BIGINT NULL,
  create_user VARCHAR(255) NULL,
  modified DATETIME NULL,
  modify_user_id BIGINT NULL,
  modify_user VARCHAR(255) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_statistics_action_flow (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  user_id BIGINT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  create_page_num INT DEFAULT 0 NOT NULL,
  update_page_num INT DEFAULT 0 NOT NULL,
  visit_count INT DEFAULT 0 NOT NULL,
  zan_num INT DEFAULT 0 NOT NULL,
  favorite_num INT DEFAULT 0 NOT NULL,
  comment_num INT DEFAULT 0 NOT NULL,
  dt INT NULL,
  PRIMARY KEY (id)
);

CREATE UNIQUE INDEX wiki_statistics_action_flow_uk_action_flow ON wiki_statistics_action_flow (dt, space_id, page_id, user_id);

CREATE TABLE wiki_statistics_page_dt (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  page_id BIGINT NULL,
  page_name VARCHAR(1000) NULL,
  visit_user_num INT DEFAULT 0 NOT NULL,
  visit_count INT DEFAULT 0 NOT NULL,
  comment_num INT DEFAULT 0 NOT NULL,
  zan_num INT DEFAULT 0 NOT NULL,
  favorite_num INT DEFAULT 0 NOT NULL,
  dt INT NULL,
  show_dt VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_statistics_total_dt (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  space_id BIGINT NULL,
  total_page_num INT DEFAULT 0 NOT NULL,
  create_page_num INT DEFAULT 0 NOT NULL,
  update_page_num INT DEFAULT 0 NOT NULL,
  visit_user_num INT DEFAULT 0 NOT NULL,
  visit_count INT DEFAULT 0 NOT NULL,
  comment_num INT DEFAULT 0 NOT NULL,
  zan_num INT DEFAULT 0 NOT NULL,
  favorite_num INT DEFAULT 0 NOT NULL,
  dt INT NULL,
  show_dt VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_statistics_user_dt (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  dt INT NULL,
  space_id BIGINT NULL,
  user_id BIGINT NULL,
  user_name VARCHAR(255) NULL,
  show_dt VARCHAR(255) NULL,
  create_page_num INT DEFAULT 0 NOT NULL,
  update_page_num INT DEFAULT 0 NOT NULL,
  visit_count INT DEFAULT 0 NOT NULL,
  zan_num INT DEFAULT 0 NOT NULL,
  favorite_num INT DEFAULT 0 NOT NULL,
  comment_num INT DEFAULT 0 NOT NULL,
  received_visit_count INT DEFAULT 0 NOT NULL,
  received_zan_num INT DEFAULT 0 NOT NULL,
  received_favorite_num INT DEFAULT 0 NOT NULL,
  received_comment_num INT DEFAULT 0 NOT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_tags (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  parent_id BIGINT NULL,
  seq_no INT NULL,
  space_id BIGINT NULL,
  tag_color VARCHAR(255) NULL,
  tag_icon VARCHAR(1000) NULL,
  tag_name VARCHAR(1000) NULL,
  tag_type INT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_version_control (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  home_page_content TEXT NULL,
  integrate_title TEXT NULL,
  logo_url VARCHAR(1000) NULL,
  menu_content TEXT NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  show_home_page INT NULL,
  source_id BIGINT NULL,
  source_type INT NULL,
  space_uuid VARCHAR(255) NULL,
  statistics_key VARCHAR(255) NULL,
  target_version_id BIGINT NULL,
  version_name VARCHAR(1000) NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_webhook_config (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  modified DATETIME NULL,
  modify_user VARCHAR(255) NULL,
  modify_user_id BIGINT NULL,
  notify_events TEXT NULL,
  notify_frequency INT NULL,
  notify_name VARCHAR(1000) NULL,
  notify_source VARCHAR(255) NULL,
  notify_url VARCHAR(1000) NULL,
  page_id BIGINT NULL,
  scope_type INT NULL,
  space_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

CREATE TABLE wiki_webhook_log (
  id BIGINT IDENTITY(1, 1) NOT NULL,
  create_user VARCHAR(255) NULL,
  create_user_id BIGINT NULL,
  created DATETIME DEFAULT CURRENT_TIMESTAMP NULL,
  event_type VARCHAR(255) NULL,
  log_content TEXT NULL,
  notify_url VARCHAR(1000) NULL,
  webhook_id BIGINT NULL,
  yn INT DEFAULT 1 NULL,
  PRIMARY KEY (id)
);

-- Seed: the first account, admin (password Admin@123456, stored as plain MD5 hex, which
-- SecurityUtil.validatePassword accepts besides the salted MD5), holding every authority.
SET IDENTITY_INSERT auth_info ON;
INSERT INTO auth_info (id, auth_name, auth_desc) VALUES (1, 'SYSTEM_MANAGE', '系统管理权');
INSERT INTO auth_info (id, auth_name, auth_desc) VALUES (2, 'WIKI_CREATE_SPACE', '空间创建权');
INSERT INTO auth_info (id, auth_name, auth_desc) VALUES (3, 'INTEGRATE_MANAGE', '文集管理权');
INSERT INTO auth_info (id, auth_name, auth_desc) VALUES (4, 'AI_APP_MANAGE', 'AI应用管理权');
INSERT INTO auth_info (id, auth_name, auth_desc) VALUES (5, 'USER_MANAGE', '用户管理权');
SET IDENTITY_INSERT auth_info OFF;

SET IDENTITY_INSERT user_info ON;
INSERT INTO user_info (id, user_no, user_name, password, sex, user_status, del_flag, creation_time, update_time) VALUES (1, 'admin', 'admin', '0f2797f2182804d0cc7f0b85d254c146', 2, 1, 0, SYSDATE, SYSDATE);
SET IDENTITY_INSERT user_info OFF;

INSERT INTO user_auth (user_id, auth_id, creation_time, create_uid) SELECT 1, id, SYSDATE, 1 FROM auth_info;
