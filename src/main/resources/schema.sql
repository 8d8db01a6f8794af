-- Garmeria BPM schema for PostgreSQL. Flags are smallint (0/1), dates are UTC timestamps,
-- graphs and variables are XStream XML.

create table if not exists activity (
  uid varchar(64) primary key,
  name varchar(255),
  version integer,
  activity_graph text,
  description text,
  is_sub smallint not null default 0
);

create table if not exists activity_instance (
  uid varchar(64) primary key,
  activity_uid varchar(64),
  root_token_uid varchar(64),
  launched_by varchar(255),
  launched_when timestamp,
  completed smallint not null default 0,
  completed_when timestamp,
  aborted smallint not null default 0,
  aborted_when timestamp,
  aborted_by varchar(255),
  name varchar(255)
);

create table if not exists token (
  uid varchar(64) primary key,
  activity_instance_uid varchar(64),
  variables_ text,
  parent_token_uid varchar(64),
  current_activity_uid varchar(64),
  current_action_uid varchar(64),
  current_actor varchar(255),
  current_group varchar(255),
  state integer,
  completed_actions text,
  date_entered timestamp,
  date_started timestamp,
  date_executed timestamp,
  date_completed timestamp,
  date_exited timestamp,
  date_aborted timestamp,
  sibling_size integer,
  actual_cost bigint,
  activity_date_started timestamp
);

create table if not exists task_instance (
  uid varchar(64) primary key,
  activity_instance_uid varchar(64),
  activity_uid varchar(64),
  token_uid varchar(64),
  date_entered timestamp,
  task_uid varchar(64),
  swimlane varchar(255),
  date_started timestamp,
  date_completed timestamp,
  actor varchar(255),
  group_ varchar(255),
  actual_cost bigint,
  variables_ text
);

create table if not exists wait_instance (
  uid varchar(64) primary key,
  token_uid varchar(64),
  wait_uid varchar(64),
  activity_instance_uid varchar(64),
  activity_uid varchar(64),
  fixed_date timestamp,
  use_dynamic_date smallint,
  dynamic_date text,
  lead_time integer,
  on_evaluate text,
  date_started timestamp,
  date_completed timestamp,
  state integer
);

create table if not exists escalation_instance (
  uid varchar(64) primary key,
  task_instance_uid varchar(64),
  expiry_date timestamp,
  target_actor varchar(255),
  target_group varchar(255),
  date_escalated timestamp,
  on_escalate text
);

create table if not exists action_event (
  uid varchar(64) primary key,
  action_uid varchar(64),
  action_name varchar(255),
  state integer,
  action_type varchar(255),
  activity_uid varchar(64),
  activity_instance_uid varchar(64),
  event varchar(32),
  event_date timestamp,
  actor varchar(255),
  estimated_cost bigint,
  actual_cost bigint,
  estimated_duration bigint,
  actual_duration bigint,
  milestone varchar(255)
);

create table if not exists activity_acl (
  activity_uid varchar(64),
  acl_uid varchar(64)
);

create table if not exists task_last_actor (
  task_uid varchar(64),
  last_actor varchar(255),
  ts timestamp
);

-- principals of the Garmeria core: users (type 5 is a human) and groups
create table if not exists principal (
  user_name varchar(255) primary key,
  password varchar(255),
  email varchar(255),
  type integer not null default 5,
  can_login smallint not null default 1,
  is_group smallint not null default 0
);

create table if not exists group_member (
  group_name varchar(255),
  member_name varchar(255)
);

-- 101 workflow launch, 102 workflow abort
create table if not exists principal_permission (
  user_name varchar(255),
  permission integer,
  granted smallint not null default 1
);
